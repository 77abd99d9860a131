/*
 * Abstract base for a Kuaishou interstitial variant. Unlike the Baidu base it keeps the mediation
 * adapter that created it, loads without a Context, shows from an Activity, and takes the whole
 * bid outcome in one notifyBiddingResult call rather than separate win and loss calls.
 */
package com.velrilio.kuaishou;

import android.app.Activity;

import com.velrilio.sdk.custom.WMCustomInterstitialAdapter;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;

/**
 * One kind of Kuaishou interstitial (express or full screen) behind {@link InterstitialAdAdapter}.
 */
public abstract class KsInterstitialAd {

    /**
     * Set by the constructor and visible to subclasses; nothing in this class reassigns it.
     */
    protected WMCustomInterstitialAdapter adapter;

    public KsInterstitialAd(WMCustomInterstitialAdapter adapter) {
        this.adapter = adapter;
    }

    public abstract Object getChannelObject();

    public abstract void loadAd(String placementId, Map<String, Object> localExtra, Map<String, Object> serverExtra);

    public abstract boolean isReady();

    public abstract void notifyBiddingResult(WMBidResult bidResult);

    public abstract Map<String, Object> getMediaExtraOption();

    public abstract void showAd(Activity activity, HashMap<String, String> localExtra, Map<String, Object> serverExtra);

    public abstract void destroy();
}
