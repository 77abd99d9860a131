// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): the loaded self-render native ad; only the members the kuaishou adapters call.
package com.kwad.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.kwad.sdk.api.model.AdExposureFailedReason;

import java.util.List;
import java.util.Map;

public interface KsNativeAd {
    void setBidEcpm(long winEcpm, long secondEcpm);

    void reportAdExposureFailed(int reason, AdExposureFailedReason info);

    Map<String, Object> getMediaExtraInfo();

    int getECPM();

    int getInteractionType();

    int getMaterialType();

    String getAppName();

    String getProductName();

    String getActionDescription();

    List<KsImage> getImageList();

    String getAdDescription();

    String getAppIconUrl();

    String getAppVersion();

    long getAppPackageSize();

    String getAppPackageName();

    String getCorporationName();

    String getAppPrivacyUrl();

    String getPermissionInfo();

    String getPermissionInfoUrl();

    String getIntroductionInfoUrl();

    String getAdSourceLogoUrl(int type);

    int getVideoHeight();

    int getVideoWidth();

    String getVideoUrl();

    int getVideoDuration();

    void reportAdVideoPlayStart();

    void reportAdVideoPlayEnd();

    void setDownloadListener(KsAppDownloadListener listener);

    View getVideoView(Context context, KsAdVideoPlayConfig config);

    void registerViewForInteraction(Activity activity, ViewGroup container, Map<View, Integer> clickViews, AdInteractionListener listener);

    void registerViewForInteraction(ViewGroup container, List<View> clickViews, AdInteractionListener listener);

    void setVideoPlayListener(VideoPlayListener listener);

    interface AdInteractionListener {
        void onAdClicked(View view, KsNativeAd ad);

        void onAdShow(KsNativeAd ad);

        boolean handleDownloadDialog(DialogInterface.OnClickListener listener);

        void onDownloadTipsDialogShow();

        void onDownloadTipsDialogDismiss();
    }

    interface VideoPlayListener {
        void onVideoPlayStart();

        void onVideoPlayPause();

        void onVideoPlayResume();

        void onVideoPlayError(int what, int extra);

        void onVideoPlayComplete();

        void onVideoPlayReady();
    }
}
