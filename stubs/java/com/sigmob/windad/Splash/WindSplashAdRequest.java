// Stand-in for the Sigmob SDK's (com.sigmob.windad) splash request.
package com.sigmob.windad.Splash;

import com.sigmob.windad.WindAdRequest;

import java.util.Map;

public class WindSplashAdRequest extends WindAdRequest {
    int fetchDelay;
    boolean disableAutoHideAd;

    public WindSplashAdRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, userId, options);
    }

    public void setFetchDelay(int seconds) { fetchDelay = seconds; }

    public void setDisableAutoHideAd(boolean disable) { disableAutoHideAd = disable; }
}
