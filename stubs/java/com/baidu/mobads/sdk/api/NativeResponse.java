// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api): one loaded native ad; only the members the baidu adapters call.
package com.baidu.mobads.sdk.api;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.List;

public interface NativeResponse {
    Object getAdDataForKey(String key);

    String getECPMLevel();

    String getPECPM();

    void biddingSuccess(String price, LinkedHashMap<String, Object> info);

    void biddingFail(String reason, LinkedHashMap<String, Object> info);

    String getTitle();

    String getDesc();

    String getIconUrl();

    MaterialType getMaterialType();

    String getImageUrl();

    List<String> getMultiPicUrls();

    int getAdActionType();

    int getDownloadStatus();

    String getActButtonString();

    int getMainPicHeight();

    int getMainPicWidth();

    String getBrandName();

    String getAppVersion();

    long getAppSize();

    String getAppPackage();

    String getPublisher();

    String getAppPrivacyLink();

    String getAppPermissionLink();

    String getAppFunctionLink();

    String getBaiduLogoUrl();

    int getDuration();

    CustomizeMediaPlayer getCustomizeMediaPlayer();

    void registerViewForInteraction(View container, List<View> clickViews, List<View> creativeViews, AdInteractionListener listener);

    void setAdPrivacyListener(AdDownloadWindowListener listener);

    View renderShakeView(int width, int height, AdShakeViewListener listener);

    /**
     * Only VIDEO is defined here, while the SDK's MaterialType also names image and HTML
     * materials, so every stub ad counts as video.
     */
    enum MaterialType {
        VIDEO
    }

    enum VideoReason {
        OTHER_REASON
    }

    /** Play reports for an app that plays the video itself. */
    interface CustomizeMediaPlayer {
        String getVideoUrl();

        void reportPlayerReady();

        void reportVideoStart(boolean auto);

        void reportVideoShow();

        void reportVideoPause(int position, VideoReason reason);

        void reportVideoResume(int position);

        void reportVideoReplay();

        void reportPlayError(int position);
    }

    interface AdDownloadWindowListener {
        void adDownloadWindowShow();

        void adDownloadWindowClose();

        void onADPermissionShow();

        void onADPermissionClose();

        void onADPrivacyClick();

        void onADFunctionClick();
    }

    interface AdInteractionListener {
        void onAdUnionClick();

        void onAdClick();

        void onADExposed();

        void onADExposureFailed(int reason);

        void onADStatusChanged();

        void adActRewardSuccess();

        void adActReward(int reward);
    }

    interface AdShakeViewListener {
        void onDismiss();
    }
}
