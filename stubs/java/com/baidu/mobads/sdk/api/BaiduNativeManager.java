// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api): loads native feed and portrait-video ads for one placement.
// A load (feed, portrait video or express) answers at once through the listener passed: one ad, or no fill when BdStandIn.noFill is set.
package com.baidu.mobads.sdk.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BaiduNativeManager {
    private final Context context;
    private final String placeId;
    int bidFloor;

    public BaiduNativeManager(Context context, String placeId) {
        this.context = context;
        this.placeId = placeId;
    }

    public void setBidFloor(int floor) {
        bidFloor = floor;
    }

    /**
     * The RequestParameters argument is ignored here, and the floor set by setBidFloor is never
     * read, unlike the SDK, which sends both with its ad request.
     */
    public void loadFeedAd(RequestParameters parameters, FeedAdListener listener) {
        load(listener, null);
    }

    public void loadPortraitVideoAd(RequestParameters parameters, PortraitVideoAdListener listener) {
        load(listener, listener);
    }

    public void loadExpressAd(RequestParameters parameters, ExpressAdListener listener) {
        if (BdStandIn.noFill) {
            listener.onNoAd(BdStandIn.NO_FILL, "no fill", null);
            return;
        }
        List<ExpressResponse> ads = new ArrayList<>();
        ads.add(new BdStandIn.Express(context, placeId));
        listener.onNativeLoad(ads);
    }

    private void load(FeedAdListener listener, PortraitVideoAdListener portrait) {
        if (BdStandIn.noFill) {
            listener.onNoAd(BdStandIn.NO_FILL, "no fill", null);
            return;
        }
        List<NativeResponse> ads = new ArrayList<>();
        ads.add(new BdStandIn.Response(context, placeId, portrait));
        listener.onNativeLoad(ads);
    }

    public interface FeedAdListener {
        void onNativeLoad(List<NativeResponse> ads);

        void onNativeFail(int code, String message, NativeResponse response);

        void onNoAd(int code, String message, NativeResponse response);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void onLpClosed();
    }

    public interface ExpressAdListener {
        void onNativeLoad(List<ExpressResponse> ads);

        void onNativeFail(int code, String message, ExpressResponse response);

        void onNoAd(int code, String message, ExpressResponse response);
    }

    public interface PortraitVideoAdListener extends FeedAdListener {
        void onAdClick();
    }
}
