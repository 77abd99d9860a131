// Stand-in for the GDT SDK's interstitial ad `com.qq.e.ads.interstitial2.UnifiedInterstitialAD`,
// written from the calls in com.velrilio.gdt.InterstitialAdAdapter. Loading answers on the main
// thread (received and rendered, or no ad while GDTAdSdk.noFill is set); showing covers the activity
// with the placeholder and reports the exposure; a tap on it is a click; its "关闭" button or close()
// closes it.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.view.View;

import com.qq.e.ads.LiteAbstractAD;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.managers.GDTAdSdk;

import java.util.Map;

public class UnifiedInterstitialAD extends LiteAbstractAD {
    private final UnifiedInterstitialADListener listener;
    private VideoOption videoOption;
    private int minVideoDuration;
    private int maxVideoDuration;
    private View adView;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener, Map<String, String> tags) {
        this(activity, posId, listener, tags, null);
    }

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener, Map<String, String> tags, String token) {
        super(activity, posId, token);
        this.listener = listener;
    }

    public void setVideoOption(VideoOption option) {
        videoOption = option;
    }

    public void setMinVideoDuration(int seconds) {
        minVideoDuration = seconds;
    }

    public void setMaxVideoDuration(int seconds) {
        maxVideoDuration = seconds;
    }

    /**
     * Answers only from GDTAdSdk.noFill, without the network request the SDK makes; the video
     * option and duration limits are stored but never read.
     */
    public void loadAD() {
        final boolean fill = !GDTAdSdk.noFill;
        GDTAdSdk.post(() -> {
            if (destroyed) {
                return;
            }
            if (!fill) {
                listener.onNoAD(GDTAdSdk.noFillError());
                return;
            }
            markLoaded();
            listener.onADReceive();
            listener.onRenderSuccess();
            listener.onVideoCached();
        });
    }

    public void loadFullScreenAD() {
        loadAD();
    }

    public void show(Activity activity) {
        if (shown || destroyed) {
            return;
        }
        shown = true;
        adView = GDTAdSdk.placeholder(activity, "关闭", v -> listener.onADClicked(), v -> close());
        GDTAdSdk.showFullScreen(activity, adView);
        GDTAdSdk.post(() -> {
            if (!destroyed) {
                listener.onADOpened();
                listener.onADExposure();
            }
        });
    }

    public void showFullScreenAD(Activity activity) {
        show(activity);
    }

    public void close() {
        View view = adView;
        if (view == null || view.getParent() == null) {
            return;
        }
        GDTAdSdk.removeFromParent(view);
        if (!destroyed) {
            listener.onADClosed();
        }
    }

    public void destroy() {
        destroyed = true;
        GDTAdSdk.removeFromParent(adView);
    }
}
