/*
 * Abstract contract with no state or logic of its own: each subclass wraps one Baidu interstitial
 * type and implements loading by placement, a readiness check, showing with a Context, win and
 * loss bid reports, extra media options and teardown. getChannelObject hands back whatever SDK ad
 * object the subclass holds.
 */
package com.velrilio.baidu;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One kind of Baidu interstitial (express or full screen video) behind {@link InterstitialAdAdapter}.
 */
public abstract class BdInterstitialAd {

    public abstract Object getChannelObject();

    public abstract void loadAd(Context context, String placementId, Map<String, Object> localExtra, Map<String, Object> serverExtra);

    public abstract boolean isReady();

    public abstract Map<String, Object> getMediaExtraOption();

    public abstract void showAd(Context context, HashMap<String, String> localExtra, Map<String, Object> serverExtra);

    public abstract void win(String price, LinkedHashMap<String, Object> biddingInfo);

    public abstract void loss(String price, String reason, LinkedHashMap<String, Object> biddingInfo);

    public abstract void destroy();
}
