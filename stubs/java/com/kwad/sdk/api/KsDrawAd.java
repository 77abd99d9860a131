// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): the loaded draw (vertical video) ad; only the members the kuaishou adapters call.
package com.kwad.sdk.api;

import android.content.Context;
import android.view.View;

import com.kwad.sdk.api.model.AdExposureFailedReason;

import java.util.Map;

public interface KsDrawAd {
    void setBidEcpm(long winEcpm, long secondEcpm);

    void reportAdExposureFailed(int reason, AdExposureFailedReason info);

    Map<String, Object> getMediaExtraInfo();

    int getECPM();

    int getInteractionType();

    int getMaterialType();

    void setAdInteractionListener(AdInteractionListener listener);

    View getDrawView(Context context);

    void setVideoSoundEnable(boolean enable);

    interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onVideoPlayStart();

        void onVideoPlayPause();

        void onVideoPlayResume();

        void onVideoPlayEnd();

        void onVideoPlayError();
    }
}
