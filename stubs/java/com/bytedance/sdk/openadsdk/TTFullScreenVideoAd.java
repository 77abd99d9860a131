// Stand-in for the CSJ SDK's full-screen video ad `com.bytedance.sdk.openadsdk.TTFullScreenVideoAd`,
// written from the calls in com.velrilio.csj.InterstitialAdAdapter. Showing covers the activity
// with the placeholder and reports the show; a tap on it is a click; its "关闭" button ends the
// video and closes the ad.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class TTFullScreenVideoAd extends StandInAd {
    private FullScreenVideoAdInteractionListener interactionListener;
    private TTAppDownloadListener downloadListener;
    private View adView;

    TTFullScreenVideoAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        interactionListener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        downloadListener = listener;
    }

    public void setPrice(Double price) {
        recordPrice(price);
    }

    public void showFullScreenVideoAd(Activity activity) {
        if (adView != null) {
            return;
        }
        adView = TTAdSdk.placeholder(activity, "关闭", v -> {
            FullScreenVideoAdInteractionListener l = interactionListener;
            if (l != null) {
                l.onAdVideoBarClick();
            }
        }, v -> {
            TTAdSdk.removeFromParent(adView);
            FullScreenVideoAdInteractionListener l = interactionListener;
            if (l != null) {
                // This stub always reports a finished video and never calls onSkippedVideo, while
                // the SDK reports a skip when the user skips.
                l.onVideoComplete();
                l.onAdClose();
            }
        });
        TTAdSdk.showFullScreen(activity, adView);
        TTAdSdk.post(() -> {
            FullScreenVideoAdInteractionListener l = interactionListener;
            if (l != null) {
                l.onAdShow();
            }
        });
    }
}
