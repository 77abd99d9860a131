// Stand-in for the mediation core's (com.velrilio.sdk) splash ad: runs the placement through the mediation host
// and turns its reports into WMSplashAdListener calls.
package com.velrilio.sdk.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.velrilio.sdk.WMAdSourceStatusListener;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.custom.WMMediationHost;
import com.velrilio.sdk.models.AdInfo;

public class WMSplashAd {
    private final Activity activity;
    private final String placementId;
    private final WMMediationHost host;
    private WMSplashAdListener listener;
    private boolean closed;

    public WMSplashAd(Activity activity, WMSplashAdRequest request) {
        this.activity = activity;
        this.placementId = request.getPlacementId();
        this.host = new WMMediationHost(activity, placementId, "splash", request.getUserId(), request.getOptions(), this::onEvent);
    }

    public void setSplashAdListener(WMSplashAdListener listener) { this.listener = listener; }

    public void setAdSourceStatusListener(WMAdSourceStatusListener listener) { host.setAdSourceStatusListener(listener); }

    public boolean isReady() { return host.isReady(); }

    public void loadAdOnly() {
        closed = false;
        host.load();
    }

    public void showAd(ViewGroup container) { host.show(activity, container); }

    public void destroy() { host.destroy(); }

    private void onEvent(String event, AdInfo info, WindMillError error, Object data) {
        WMSplashAdListener l = listener;
        if (l == null) return;
        switch (event) {
            case "LoadSuccess": l.onSplashAdSuccessLoad(placementId); break;
            case "LoadFail": l.onSplashAdFailToLoad(error, placementId); break;
            case "SplashAdShow": l.onSplashAdSuccessPresent(info); break;
            case "SplashAdShowError": l.onSplashAdFailToPresent(error, placementId); break;
            case "SplashAdClick": l.onSplashAdClicked(info); break;
            case "SplashAdClosed":
            case "SplashAdSkipped":
                // A skip may be followed by the network's own close; the app hears one close.
                if (!closed) l.onSplashClosed(info);
                closed = true;
                break;
            default: break;
        }
    }
}
