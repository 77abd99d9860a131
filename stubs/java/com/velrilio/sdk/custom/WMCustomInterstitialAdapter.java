// Stand-in for the mediation core's (com.velrilio.sdk) interstitial adapter base.
package com.velrilio.sdk.custom;

public abstract class WMCustomInterstitialAdapter extends WMCustomVideoAdapter {
    public int getInterstitialAdType() { return setting("interstitialAdType", 0); }

    public boolean isUseChannelIsReady() { return setting("useChannelIsReady", 0) == 1; }
}
