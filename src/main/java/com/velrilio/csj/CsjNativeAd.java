/*
 * Base for native ad loaders that report to an AdListener. Subclasses implement loadAd and the SDK
 * callbacks, append wrapped ads to nativeAdDataList and hand that same list to the listener. win,
 * loss and getMediaExtraInfo act on what was loaded. isReady and getNativeAdDataList read the
 * shared list, and destroyAd drops the listener and adapter and empties the list.
 */
package com.velrilio.csj;

import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class CsjNativeAd {

    protected WMCustomNativeAdapter nativeAdapter;

    protected AdListener listener;

    protected List<WMCustomNativeAdData> nativeAdDataList = new ArrayList<>();


    public CsjNativeAd(WMCustomNativeAdapter adapter, AdListener listener) {
        nativeAdapter = adapter;
        this.listener = listener;
    }

    public abstract void loadAd(AdSlot.Builder adSlotBuilder, TTAdNative ttAdNative, Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra);

    public abstract void loss(Double price, String reason, String winBidder);

    public abstract void win(double price);

    public abstract Map<String, Object> getMediaExtraInfo();

    /**
     * True once a subclass has added any ad, and false again after destroyAd clears the list.
     */
    public boolean isReady() {
        return !nativeAdDataList.isEmpty();
    }

    public List<WMCustomNativeAdData> getNativeAdDataList() {
        return nativeAdDataList;
    }

    public void destroyAd() {
        if (listener != null) {
            listener = null;
        }
        if (nativeAdapter != null) {
            nativeAdapter = null;
        }
        // Any list already handed out is emptied too, since getNativeAdDataList returns this same
        // object.
        nativeAdDataList.clear();
    }

    public boolean isExpressRender() {
        return false;
    }

    public interface AdListener {
        void onNativeAdLoadSuccess(List<WMCustomNativeAdData> nativeAdDataList, Object price);

        void onNativeAdFailToLoad(WMAdapterError error);
    }
}
