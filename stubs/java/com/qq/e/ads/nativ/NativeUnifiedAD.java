// Stand-in for the GDT SDK's self-render loader `com.qq.e.ads.nativ.NativeUnifiedAD`, written from the
// calls in com.velrilio.gdt.GdtNativeAdUnified. loadData(count) answers on the main thread with that
// many ads, or no ad while GDTAdSdk.noFill is set.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.managers.GDTAdSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates self-render ads locally, where the GDT SDK requests them from its server; no-fill is
 * decided by GDTAdSdk.noFill at call time, not when the posted answer runs.
 */
public class NativeUnifiedAD {
    private final Context context;
    private final String posId;
    private final NativeADUnifiedListener listener;
    private int minVideoDuration;
    private int maxVideoDuration;

    public NativeUnifiedAD(Context context, String posId, NativeADUnifiedListener listener) {
        this(context, posId, listener, null);
    }

    public NativeUnifiedAD(Context context, String posId, NativeADUnifiedListener listener, String token) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void setMinVideoDuration(int seconds) {
        minVideoDuration = seconds;
    }

    public void setMaxVideoDuration(int seconds) {
        maxVideoDuration = seconds;
    }

    public void loadData(int count) {
        loadData(count, null);
    }

    public void loadData(final int count, LoadAdParams params) {
        final boolean fill = !GDTAdSdk.noFill;
        GDTAdSdk.post(() -> {
            if (!fill) {
                listener.onNoAD(GDTAdSdk.noFillError());
                return;
            }
            List<NativeUnifiedADData> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, count); i++) {
                ads.add(new NativeUnifiedADData(posId));
            }
            listener.onADLoaded(ads);
        });
    }
}
