// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): the loaded feed (express native) ad; only the members the kuaishou adapters call.
package com.kwad.sdk.api;

import android.content.Context;
import android.view.View;

import com.kwad.sdk.api.model.AdExposureFailedReason;

import java.util.Map;

public interface KsFeedAd {
    void setBidEcpm(long winEcpm, long secondEcpm);

    void reportAdExposureFailed(int reason, AdExposureFailedReason info);

    Map<String, Object> getMediaExtraInfo();

    int getECPM();

    void setVideoPlayConfig(KsAdVideoPlayConfig config);

    View getFeedView(Context context);

    int getInteractionType();

    int getMaterialType();

    void setAdInteractionListener(AdInteractionListener listener);

    void render(AdRenderListener listener);

    interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onDislikeClicked();

        void onDownloadTipsDialogShow();

        void onDownloadTipsDialogDismiss();
    }

    interface AdRenderListener {
        void onAdRenderSuccess(View view);

        void onAdRenderFailed(int code, String message);
    }
}
