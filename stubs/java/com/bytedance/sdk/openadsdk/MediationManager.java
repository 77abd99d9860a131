// Stand-in for the mediation handle the CSJ SDK returns from `CSJSplashAd.getMediationManager()` and
// `TTRewardVideoAd.getMediationManager()` (its name is not in the code), written from the calls in
// com.velrilio.csj: it only destroys the ad it belongs to.
package com.bytedance.sdk.openadsdk;

public class MediationManager {
    private final StandInAd ad;

    MediationManager(StandInAd ad) {
        this.ad = ad;
    }

    public void destroy() {
        ad.destroyed = true;
    }
}
