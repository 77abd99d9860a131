// Stand-in for the mediation core's (com.velrilio.sdk) common base of the format adapters: the host sets the
// source's settings and receives every call* report through report().
package com.velrilio.sdk.custom;

import android.content.Context;

import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.models.BidInfo;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;

public abstract class WMCustomBaseAdapter {
    WMMediationHost host;
    WMPlacementConfig.Source source;
    BidPrice bidPrice;

    public abstract void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra);

    public abstract boolean isReady();

    public abstract void notifyBiddingResult(WMBidResult bidResult);

    public void destroyAd() { }

    public Object getChannelObject() { return null; }

    public Map<String, Object> getMediaExtraOption() { return new HashMap<>(); }

    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        return null;
    }

    public int getBiddingType() { return setting("biddingType", 1); }

    public String getHbResponseStr() { return source == null ? null : (String) source.extra.get("hbResponse"); }

    public int getBidFloor() { return setting("bidFloor", 0); }

    public BidInfo getLastBidInfo() { return host == null ? null : host.lastBidInfo; }

    public String getUserId() { return host == null ? null : host.userId; }

    public void callLoadSuccess() { report("LoadSuccess", null, null); }

    public void callLoadFail(WMAdapterError error) { report("LoadFail", error, null); }

    public void callLoadBiddingSuccess(BidPrice price) {
        bidPrice = price;
        report("LoadBiddingSuccess", null, price);
    }

    int setting(String key, int fallback) {
        Object value = source == null ? null : source.extra.get(key);
        return value == null ? fallback : NumberUtils.parseInt(value);
    }

    void report(String event, WMAdapterError error, Object data) {
        if (host != null) host.onAdapterEvent(this, event, error, data);
    }
}
