/*
 * Loads template draw-feed ads for a native adapter. loadAd clears earlier results, fixes the
 * accepted size and requests ads with this object as listener. onNativeExpressAdLoad wraps every
 * returned ad in CsjNativeExpressAdData, adds it to the shared list and reports the list with the
 * first price found. onError and an empty result report failure instead. win, loss and
 * getMediaExtraInfo act on the first wrapped ad only.
 */
package com.velrilio.csj;

import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.UIUtils;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;

import java.util.List;
import java.util.Map;

public class CsjNativeAdDrawExpress extends CsjNativeAd implements TTAdNative.NativeExpressAdListener {

    private static final String TAG = "csj.CsjNativeAdDrawExpress";

    public CsjNativeAdDrawExpress(WMCustomNativeAdapter adapter, AdListener listener) {
        super(adapter, listener);
    }

    @Override
    public void loadAd(AdSlot.Builder adSlotBuilder, TTAdNative ttAdNative, Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        // Cleared first so an earlier load's ads are not reported again alongside the new ones.
        nativeAdDataList.clear();
        // 默认使用屏幕尺寸（dp）
        final int[] screenSize = UIUtils.getScreenSize(context);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        float expressViewWidth = UIUtils.px2dip(context, screenWidth);
        float expressViewHeight = UIUtils.px2dip(context, screenHeight);
        try {
            // Caller sizes replace the default one at a time, and only when non-null and non-zero.
            // A non-Integer value throws into the catch, which keeps whatever sizes were already
            // set.
            if (localExtra != null) {
                Object width = localExtra.get("ad_key_width");
                if (width != null && (Integer) width != 0) {
                    expressViewWidth = Float.parseFloat(String.valueOf(width));
                }
                Object height = localExtra.get("ad_key_height");
                if (height != null && (Integer) height != 0) {
                    expressViewHeight = Float.parseFloat(String.valueOf(height));
                }
            }
        } catch (Exception ex) {
            if (LogFactory.getLogger().isDebug()) {
                ex.printStackTrace();
            }

        }
        final float finalExpressViewWidth = expressViewWidth;
        final float finalExpressViewHeight = expressViewHeight;
        LogFactory.getLogger().d(TAG, () -> "expressViewWidth: " + finalExpressViewWidth + " ;expressViewHeight: " + finalExpressViewHeight);
        // Only the accepted size is added to the caller's builder before it is built.
        adSlotBuilder.setExpressViewAcceptedSize(expressViewWidth, expressViewHeight);
        AdSlot adSlot = adSlotBuilder
                .build();
        // Results return asynchronously through onError or onNativeExpressAdLoad.
        ttAdNative.loadExpressDrawFeedAd(adSlot, this);
    }

    /**
     * The bidding outcome goes to the first loaded ad alone, and an empty list makes this a no-op.
     * The cast relies on the list holding CsjNativeExpressAdData, which is what
     * onNativeExpressAdLoad adds.
     */
    @Override
    public void win(double price) {
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            WMCustomNativeAdData adData = nativeAdDataList.get(0);
            TTNativeExpressAd ad = (TTNativeExpressAd) ((CsjNativeExpressAdData) adData).getOriginNativeAdData();
            if (ad != null) {
                ad.win(price);
            }
        }
    }

    /**
     * Follows the same first-ad rule as win, passing on the price, reason and winning bidder.
     */
    @Override
    public void loss(Double price, String reason, String winBidder) {
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            WMCustomNativeAdData adData = nativeAdDataList.get(0);
            TTNativeExpressAd ad = (TTNativeExpressAd) ((CsjNativeExpressAdData) adData).getOriginNativeAdData();
            if (ad != null) {
                ad.loss(price, reason, winBidder);
            }
        }
    }

    /**
     * Returns null when nothing is loaded.
     */
    @Override
    public Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> mediaExtraInfo = null;
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            WMCustomNativeAdData adData = nativeAdDataList.get(0);
            TTNativeExpressAd ad = (TTNativeExpressAd) ((CsjNativeExpressAdData) adData).getOriginNativeAdData();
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
     * After destroyAd the listener is null and the error is dropped.
     */
    @Override
    public void onError(int code, String message) {
        LogFactory.getLogger().d(TAG, () -> "onError: " + code + ":" + message);
        if (listener != null) {
            listener.onNativeAdFailToLoad(new WMAdapterError(code, AdapterProxy.getReason(message), message));
        }
    }

    /**
     * The listener is read once into a local for the whole callback. The price comes from the
     * first ad whose media info has a non-null price; for example, if ad 0 has none and ad 1 has
     * 800, then 800 is reported. A null or empty list fails with internal code 143.
     */
    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
        LogFactory.getLogger().d(TAG, () -> "onNativeExpressAdLoad: " + (list == null ? "null" : list.size()));
        CsjNativeAd.AdListener adListener = listener;
        if (list != null && !list.isEmpty()) {
            Object price = null;
            for (int i = 0; i < list.size(); i++) {
                TTNativeExpressAd ad = list.get(i);
                CsjNativeExpressAdData adData = new CsjNativeExpressAdData(ad, true);
                // This is the same list the listener receives, so later changes, such as destroyAd
                // clearing it, are visible to the listener.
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
