// Stand-in for the CSJ SDK's template ad `com.bytedance.sdk.openadsdk.TTNativeExpressAd` (banner,
// native and draw templates), written from the calls in com.velrilio.csj. Its view is the
// placeholder; render() reports success, the view coming on screen is the show, a tap on it is a
// click, and its "×" button opens the dislike dialog when a dislike callback is set.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Unlike the CSJ SDK, render here never calls onRenderFail, and getInteractionType and
 * getImageMode return fixed values whatever the ad. The video listener, the download listener and
 * the interrupt flag are stored but never used. Clicks, dislike taps, render results and the show
 * check destroyed, so nothing reaches a listener after destroy.
 */
public class TTNativeExpressAd extends StandInAd {
    private final View expressView;
    private ExpressAdInteractionListener interactionListener;
    private TTAdDislike dislike;
    private ExpressVideoAdListener videoAdListener;
    private TTAppDownloadListener downloadListener;
    private boolean canInterruptVideoPlay;

    TTNativeExpressAd(Context context, AdSlot slot) {
        super(context, slot);
        expressView = TTAdSdk.placeholder(context, "×", v -> {
            ExpressAdInteractionListener l = interactionListener;
            if (l != null && !destroyed) {
                l.onAdClicked(v, getInteractionType());
            }
        }, v -> {
            TTAdDislike d = dislike;
            if (d != null && !destroyed) {
                d.showDislikeDialog();
            }
        });
        TTAdSdk.whenAttached(expressView, () -> {
            ExpressAdInteractionListener l = interactionListener;
            if (l != null && !destroyed && !impressed) {
                impressed = true;
                l.onAdShow(expressView, getInteractionType());
            }
        });
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String message, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public interface ExpressVideoAdListener {
        void onVideoLoad();

        void onVideoError(int errorCode, int extraCode);

        void onVideoAdStartPlay();

        void onVideoAdPaused();

        void onVideoAdContinuePlay();

        void onProgressUpdate(long current, long duration);

        void onVideoAdComplete();

        void onClickRetry();
    }

    public View getExpressAdView() {
        return expressView;
    }

    public int getInteractionType() {
        return TTFeedAd.INTERACTION_LANDING_PAGE;
    }

    public int getImageMode() {
        return TTFeedAd.IMAGE_MODE_LARGE;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        interactionListener = listener;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        TTAdDislike d = new TTAdDislike(activity);
        d.setDislikeInteractionCallback(callback);
        dislike = d;
    }

    public void setCanInterruptVideoPlay(boolean can) {
        canInterruptVideoPlay = can;
    }

    public void setVideoAdListener(ExpressVideoAdListener listener) {
        videoAdListener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        downloadListener = listener;
    }

    public void render() {
        TTAdSdk.post(() -> {
            ExpressAdInteractionListener l = interactionListener;
            if (l != null && !destroyed) {
                l.onRenderSuccess(expressView, slot.expressWidth, slot.expressHeight);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        interactionListener = null;
        dislike = null;
        videoAdListener = null;
        downloadListener = null;
    }
}
