// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api): the express interstitial ad. load() answers at once through the listener set;
// show puts a full-screen placeholder over the activity's content.
package com.baidu.mobads.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import java.util.LinkedHashMap;

public class ExpressInterstitialAd {
    private final Context context;
    final String placeId;
    private final String requestId = BdStandIn.nextRequestId();
    private final String price = String.valueOf(BdStandIn.ecpm);
    private ExpressInterstitialListener listener;
    /**
     * The request parameters and bidFloor are stored but never read, unlike the SDK, which sends
     * them with the load request.
     */
    private RequestParameters parameters;
    int bidFloor;
    private boolean loaded;
    private boolean shown;
    private boolean destroyed;

    public ExpressInterstitialAd(Context context, String placeId) {
        this.context = context;
        this.placeId = placeId;
    }

    public void setLoadListener(ExpressInterstitialListener listener) {
        this.listener = listener;
    }

    public void setBidFloor(int floor) {
        bidFloor = floor;
    }

    public void setRequestParameters(RequestParameters parameters) {
        this.parameters = parameters;
    }

    public void load() {
        ExpressInterstitialListener l = listener;
        if (l == null) return;
        if (BdStandIn.noFill) {
            l.onNoAd(BdStandIn.NO_FILL, "no fill");
            return;
        }
        loaded = true;
        l.onADLoaded();
    }

    public boolean isReady() {
        return loaded && !shown && !destroyed;
    }

    public Object getAdDataForKey(String key) {
        return "request_id".equals(key) ? requestId : null;
    }

    public void show(Activity activity) {
        showIn(activity);
    }

    public void show() {
        showIn(context);
    }

    private void showIn(Context where) {
        ExpressInterstitialListener l = listener;
        if (l == null || !isReady()) return;
        if (!BdStandIn.showFullScreen(where, Color.rgb(0x2d, 0x5b, 0xd8), l::onAdClick, l::onAdClose)) {
            l.onADExposureFailed();
            return;
        }
        shown = true;
        l.onADExposed();
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    /** Win notice: recorded in BdStandIn.events. */
    public void biddingSuccess(String price, LinkedHashMap<String, Object> info) {
        BdStandIn.events.add("biddingSuccess:" + placeId + ":" + price);
    }

    /** Loss notice: recorded in BdStandIn.events. */
    public void biddingFail(String reason, LinkedHashMap<String, Object> info) {
        BdStandIn.events.add("biddingFail:" + placeId + ":" + reason + ":" + info);
    }

    public String getECPMLevel() {
        return price;
    }

    public String getPECPM() {
        return price;
    }
}
