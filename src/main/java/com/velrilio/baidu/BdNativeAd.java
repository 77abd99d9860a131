/*
 * Base for Baidu native ad variants. A subclass fills nativeAdDataList when its SDK load succeeds
 * and reports through the AdListener given at construction. The base derives readiness from that
 * same list and destroys its entries on teardown, so the list is the only state that loading,
 * readiness and cleanup share.
 */
package com.velrilio.baidu;

import android.content.Context;

import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One kind of Baidu native ad (express or self-render) behind {@link NativeAdAdapter}; the loaded ads are kept in
 * nativeAdDataList and reported through the listener.
 */
public abstract class BdNativeAd {

    public interface AdListener {
        void onNativeAdLoadSuccess(List<WMCustomNativeAdData> ads, String ecpm, String currency);

        void onNativeAdFailToLoad(WMAdapterError error);
    }

    protected WMCustomNativeAdapter nativeAdapter;
    protected AdListener listener;
    /**
     * Final reference to one mutable list: subclasses add to it, and the same instance (not a
     * copy) is handed to the listener on success. It is emptied by destroyAd and, in the express
     * subclass, at the start of each load.
     */
    protected final List<WMCustomNativeAdData> nativeAdDataList = new ArrayList<>();

    public BdNativeAd(WMCustomNativeAdapter nativeAdapter, AdListener listener) {
        this.nativeAdapter = nativeAdapter;
        this.listener = listener;
    }

    public abstract void loadAd(Context context, String placementId, Map<String, Object> localExtra, Map<String, Object> serverExtra);

    public abstract void win(String price, LinkedHashMap<String, Object> biddingInfo);

    public abstract void loss(String price, String reason, LinkedHashMap<String, Object> biddingInfo);

    public abstract Map<String, Object> getMediaExtraOption();

    /**
     * True as soon as one ad is held; an empty result or a destroyed ad reads as not ready.
     */
    public boolean isReady() {
        return !nativeAdDataList.isEmpty();
    }

    /**
     * Destroys every wrapped ad before clearing, so no SDK object is dropped while still live; a
     * second call finds an empty list and does nothing.
     */
    public void destroyAd() {
        for (WMCustomNativeAdData data : nativeAdDataList) {
            data.destroy();
        }
        nativeAdDataList.clear();
    }
}
