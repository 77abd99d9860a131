// Stand-in for the GDT SDK's banner view `com.qq.e.ads.banner2.UnifiedBannerView`, written from the
// calls in com.velrilio.gdt.BannerAdAdapter. loadAD() answers on the main thread (the placeholder goes
// into this view, or no ad while GDTAdSdk.noFill is set); the view coming on screen is the exposure,
// a tap on it is a click, and its "×" button takes the banner off screen and reports the close.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.managers.GDTAdSdk;

import java.util.Map;

public class UnifiedBannerView extends FrameLayout {
    private final String posId;
    private final UnifiedBannerADListener listener;
    private final Map<String, Object> extraInfo = GDTAdSdk.newExtraInfo();
    private final int ecpm = GDTAdSdk.ecpm;
    private LoadAdParams loadAdParams;
    private DownloadConfirmListener downloadConfirmListener;
    private int refreshSeconds;
    private long expireTimestamp;
    private boolean exposed;
    private boolean destroyed;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        this(activity, posId, listener, null, null);
    }

    /**
     * The tags and token are ignored in this stub, so a bidding token does not change what loadAD
     * returns.
     */
    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener, Map<String, String> tags, String token) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * Stored but never read here, so the params reach no request.
     */
    public void setLoadAdParams(LoadAdParams params) {
        loadAdParams = params;
    }

    /**
     * Only stored here; this stub never reloads, unlike the real banner, which refreshes its ad on
     * this interval.
     */
    public void setRefresh(int seconds) {
        refreshSeconds = seconds;
    }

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
            removeAllViews();
            addView(GDTAdSdk.placeholder(getContext(), "×", v -> listener.onADClicked(), v -> {
                GDTAdSdk.removeFromParent(this);
                listener.onADClosed();
            }), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            expireTimestamp = SystemClock.elapsedRealtime() + GDTAdSdk.VALID_MS;
            GDTAdSdk.whenAttached(this, () -> {
                if (!exposed && !destroyed) {
                    exposed = true;
                    listener.onADExposure();
                }
            });
            listener.onADReceive();
        });
    }

    public boolean isValid() {
        return expireTimestamp > 0 && !destroyed && SystemClock.elapsedRealtime() < expireTimestamp;
    }

    public int getECPM() {
        return expireTimestamp > 0 ? ecpm : -1;
    }

    public Map<String, Object> getExtraInfo() {
        return extraInfo;
    }

    public void sendWinNotification(Map<String, Object> info) {
        GDTAdSdk.events.add("win:" + posId + ":" + info);
    }

    public void sendLossNotification(Map<String, Object> info) {
        GDTAdSdk.events.add("loss:" + posId + ":" + info);
    }

    public void setDownloadConfirmListener(DownloadConfirmListener listener) {
        downloadConfirmListener = listener;
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
