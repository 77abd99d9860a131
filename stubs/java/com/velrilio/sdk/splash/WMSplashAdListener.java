// Stand-in for the mediation core's (com.velrilio.sdk) splash listener.
package com.velrilio.sdk.splash;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.models.AdInfo;

public interface WMSplashAdListener {
    void onSplashAdSuccessLoad(String placementId);
    void onSplashAdFailToLoad(WindMillError error, String placementId);
    void onSplashAdSuccessPresent(AdInfo info);
    void onSplashAdFailToPresent(WindMillError error, String placementId);
    void onSplashAdClicked(AdInfo info);
    void onSplashClosed(AdInfo info);
}
