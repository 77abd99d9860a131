// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api): the full-screen video ad. load() answers at once through the listener given;
// show puts a full-screen placeholder over the activity's content.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.graphics.Color;

import java.util.LinkedHashMap;

public class FullScreenVideoAd {
    final String placeId;
    private final FullScreenVideoAdListener listener;
    private final String price = String.valueOf(BdStandIn.ecpm);
    private RequestParameters parameters;
    int bidFloor;
    private boolean loaded;
    private boolean shown;

    public FullScreenVideoAd(Context context, String placeId, FullScreenVideoAdListener listener) {
        this.placeId = placeId;
        this.listener = listener;
    }

    public void setBidFloor(int floor) {
        bidFloor = floor;
    }

    public void setRequestParameters(RequestParameters parameters) {
        this.parameters = parameters;
    }

    /** The placeholder needs no download, so the video is reported ready right after the load. */
    public void load() {
        if (BdStandIn.noFill) {
            listener.onAdFailed("no fill");
            return;
        }
        loaded = true;
        listener.onAdLoaded();
        listener.onVideoDownloadSuccess();
    }

    public boolean isReady() {
        return loaded && !shown;
    }

    public void show(Context context) {
        if (!isReady()) return;
        if (!BdStandIn.showFullScreen(context, Color.rgb(0x8a, 0x3f, 0xb0), listener::onAdClick, () -> {
            listener.playCompletion();
            listener.onAdClose(1f);
        })) {
            return;
        }
        shown = true;
        listener.onAdShow();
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

    public interface FullScreenVideoAdListener {
        void onAdShow();

        void onAdClick();

        void onAdClose(float playProgress);

        void onAdFailed(String message);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void playCompletion();

        void onAdSkip(float playProgress);

        void onAdLoaded();
    }
}
