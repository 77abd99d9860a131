// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): the loaded reward video ad; only the members the kuaishou adapters call.
package com.kwad.sdk.api;

import android.app.Activity;

import com.kwad.sdk.api.model.AdExposureFailedReason;

import java.util.Map;

public interface KsRewardVideoAd {
    boolean isAdEnable();

    void setBidEcpm(long winEcpm, long secondEcpm);

    void reportAdExposureFailed(int reason, AdExposureFailedReason info);

    Map<String, Object> getMediaExtraInfo();

    int getECPM();

    void setRewardAdInteractionListener(RewardAdInteractionListener listener);

    void showRewardVideoAd(Activity activity, KsVideoPlayConfig config);

    interface RewardAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoSkipToEnd(long playDuration);

        void onVideoPlayStart();

        void onRewardVerify();

        void onRewardVerify(Map<String, Object> extra);

        void onRewardStepVerify(int taskType, int currentTaskStatus);

        void onExtraRewardVerify(int extraRewardType);
    }
}
