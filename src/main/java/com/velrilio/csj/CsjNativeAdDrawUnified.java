/*
 * Loads draw-feed ads delivered as TTDrawFeedAd for a native adapter. loadAd clears earlier
 * results, adds deep-link support, an empty user id and a 1080 by 1920 accepted image size to the
 * caller's builder, then requests ads with this object as listener. onDrawFeedAdLoad wraps each ad
 * in CsjNativeFeedAdData and reports the shared list with the first price found. win, loss and
 * getMediaExtraInfo act on the first wrapped ad only.
 */
package com.velrilio.csj;

import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;

import java.util.List;
import java.util.Map;

public class CsjNativeAdDrawUnified extends CsjNativeAd implements TTAdNative.DrawFeedAdListener {

    private static final String TAG = "csj.CsjNativeAdNormalUnified";

    public CsjNativeAdDrawUnified(WMCustomNativeAdapter adapter, AdListener listener) {
        super(adapter, listener);
    }

    @Override
    public void loadAd(AdSlot.Builder adSlotBuilder, TTAdNative ttAdNative, Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        // Cleared so an earlier load's ads are not reported along with this one's.
        nativeAdDataList.clear();
        adSlotBuilder.setSupportDeepLink(true)
                .setUserID("") //用户id
                .setImageAcceptedSize(1080, 1920)
        ;
        AdSlot adSlot = adSlotBuilder.build();
        // Results return asynchronously through onError or onDrawFeedAdLoad.
        ttAdNative.loadDrawFeedAd(adSlot, this);
    }

    /**
     * Acts on the first ad only, and an empty list does nothing. The cast relies on
     * onDrawFeedAdLoad having filled the list with CsjNativeFeedAdData.
     */
    @Override
    public void win(double price) {
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            WMCustomNativeAdData adData = nativeAdDataList.get(0);
            TTDrawFeedAd ad = (TTDrawFeedAd) ((CsjNativeFeedAdData) adData).getOriginNativeAdData();
            if (ad != null) {
                ad.win(price);
            }
        }
    }

    /**
     * Follows the same first-ad rule as win, forwarding the price, reason and winning bidder.
     */
    @Override
    public void loss(Double price, String reason, String winBidder) {
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            WMCustomNativeAdData adData = nativeAdDataList.get(0);
            TTDrawFeedAd ad = (TTDrawFeedAd) ((CsjNativeFeedAdData) adData).getOriginNativeAdData();
            if (ad != null) {
                ad.loss(price, reason, winBidder);
            }
        }
    }

    /**
     * Null when no ad is loaded.
     */
    @Override
    public Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> mediaExtraInfo = null;
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            WMCustomNativeAdData adData = nativeAdDataList.get(0);
            TTDrawFeedAd ad = (TTDrawFeedAd) ((CsjNativeFeedAdData) adData).getOriginNativeAdData();
            if (ad != null) {
                mediaExtraInfo = ad.getMediaExtraInfo();
            }
        }
        return mediaExtraInfo;
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
    }

    /**
     * Skipped when destroyAd has already dropped the listener.
     */
    @Override
    public void onError(int code, String message) {
        LogFactory.getLogger().d(TAG, () -> "onError: " + code + ":" + message);
        if (listener != null) {
            listener.onNativeAdFailToLoad(new WMAdapterError(code, AdapterProxy.getReason(message), message));
        }
    }


    /**
     * The price comes from the first ad whose media info has a non-null price; for example, prices
     * null, 500, 700 report 500. A null or empty list fails with internal code 143. Nothing is
     * reported once the listener is gone, though the ads are still added to the list.
     */
    @Override
    public void onDrawFeedAdLoad(List<TTDrawFeedAd> list) {
        LogFactory.getLogger().d(TAG, () -> "onDrawFeedAdLoad: " + (list == null ? "null" : list.size()));
        CsjNativeAd.AdListener adListener = listener;
        if (list != null && !list.isEmpty()) {
            Object price = null;
            for (int i = 0; i < list.size(); i++) {
                TTDrawFeedAd ad = list.get(i);
                CsjNativeFeedAdData adData = new CsjNativeFeedAdData(ad);
                nativeAdDataList.add(adData);

                if (price == null) {
                    Map<String, Object> mediaExtraInfo = ad.getMediaExtraInfo();
                    if (mediaExtraInfo != null) {
                        price = mediaExtraInfo.get("price");
                    }
                }
            }
            if (adListener != null) {
                adListener.onNativeAdLoadSuccess(nativeAdDataList, price);
            }
        } else {
            if (adListener != null) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(143);
                error.setMessage(error.getMessage() + ": 加载回调的参数广告对象/列表为空");
                adListener.onNativeAdFailToLoad(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            }
        }
    }


}
