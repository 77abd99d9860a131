// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): the loaded splash ad; only the members the kuaishou adapters call.
package com.kwad.sdk.api;

import android.content.Context;
import android.view.View;

import com.kwad.sdk.api.model.AdExposureFailedReason;

import java.util.Map;

public interface KsSplashScreenAd {
    void setBidEcpm(long winEcpm, long secondEcpm);

    void reportAdExposureFailed(int reason, AdExposureFailedReason info);

    Map<String, Object> getMediaExtraInfo();

    int getECPM();

    View getView(Context context, SplashScreenAdInteractionListener listener);

    interface SplashScreenAdInteractionListener {
        void onAdClicked();

        void onAdShowError(int code, String extra);

        void onAdShowEnd();

        void onAdShowStart();

        void onSkippedAd();

        void onDownloadTipsDialogShow();

        void onDownloadTipsDialogDismiss();

        void onDownloadTipsDialogCancel();
    }
}
