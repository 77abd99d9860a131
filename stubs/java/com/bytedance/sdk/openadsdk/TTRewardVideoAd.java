// Stand-in for the CSJ SDK's rewarded video ad `com.bytedance.sdk.openadsdk.TTRewardVideoAd`, written
// from the calls in com.velrilio.csj.RewardAdAdapter. Loaded ads stay valid for 30 minutes. Showing
// covers the activity with the placeholder and reports the show; a tap on it is a click; its "关闭"
// button ends the video, grants the reward and closes the ad.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

public class TTRewardVideoAd extends StandInAd {
    static final long VALID_MS = 30 * 60 * 1000L;

    private final long expirationTimestamp = SystemClock.elapsedRealtime() + VALID_MS;
    private RewardAdInteractionListener interactionListener;
    private TTAppDownloadListener downloadListener;
    private View adView;

    TTRewardVideoAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    public void setPrice(Double price) {
        recordPrice(price);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        interactionListener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        downloadListener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        if (adView != null) {
            return;
        }
        adView = TTAdSdk.placeholder(activity, "关闭", v -> {
            RewardAdInteractionListener l = interactionListener;
            if (l != null) {
                l.onAdVideoBarClick();
            }
        }, v -> {
            TTAdSdk.removeFromParent(adView);
            RewardAdInteractionListener l = interactionListener;
            if (l != null) {
                l.onVideoComplete();
                // In this stub the reward always arrives valid, with type 0 and an empty Bundle.
                // The SDK can report an invalid reward and carries reward details in the Bundle.
                l.onRewardArrived(true, 0, new Bundle());
                l.onAdClose();
            }
        });
        TTAdSdk.showFullScreen(activity, adView);
        TTAdSdk.post(() -> {
            RewardAdInteractionListener l = interactionListener;
            if (l != null) {
                l.onAdShow();
            }
        });
    }

    public MediationManager getMediationManager() {
        return new MediationManager(this);
    }
}
