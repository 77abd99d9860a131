/*
 * Adapts the TTAdNative feed ad SDK to the mediation native adapter. loadAd picks an accepted
 * image size from serverExtra and starts loadFeedAd with this object as the callback. onFeedAdLoad
 * wraps each TTFeedAd in a CsjNativeFeedAdData, appends it to nativeAdDataList and reports the
 * list with the first price found. onError reports failures instead. win, loss and
 * getMediaExtraInfo reach only the first wrapped ad, and destroyAd empties the list.
 */
package com.velrilio.csj;

import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;

import java.util.List;
import java.util.Map;

public class CsjNativeAdNormalUnified extends CsjNativeAd implements TTAdNative.FeedAdListener {
    private static final String TAG = "csj.CsjNativeAdNormalUnified";

    public CsjNativeAdNormalUnified(WMCustomNativeAdapter adapter, CsjNativeAd.AdListener listener) {
        super(adapter, listener);
    }

    @Override
    public void loadAd(AdSlot.Builder builder, TTAdNative adNative, Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        // The list is cleared before the request because onFeedAdLoad only appends to it.
        nativeAdDataList.clear();
        builder.setSupportDeepLink(true)
                .setUserID("");

        // serverExtra is read without a null check, so it must be non-null here.
        Object type = serverExtra.get("imageType");
        // The value counts as set unless it is missing, empty or "0". For example, "1" requests
        // 228 x 150, while a missing entry or "0" requests 690 x 388.
        boolean isBigImage = type != null && !type.equals("") && !type.equals("0");
        if (isBigImage) {
            builder.setImageAcceptedSize(228, 150);
        } else {
            builder.setImageAcceptedSize(690, 388);
        }
        adNative.loadFeedAd(builder.build(), this);
    }

    @Override
    public void win(double price) {
        // Only the first wrapped ad gets the notice. Nothing happens when the list is empty or the
        // wrapper holds no SDK ad.
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            CsjNativeFeedAdData data = (CsjNativeFeedAdData) nativeAdDataList.get(0);
            TTFeedAd ad = (TTFeedAd) data.getOriginNativeAdData();

            if (ad != null) {
                ad.win(price);
            }
        }
    }

    @Override
    public void loss(Double price, String lossReason, String winBidder) {
        // Forwards the bid result to the first ad under the same conditions as win.
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            CsjNativeFeedAdData data = (CsjNativeFeedAdData) nativeAdDataList.get(0);
            TTFeedAd ad = (TTFeedAd) data.getOriginNativeAdData();

            if (ad != null) {
                ad.loss(price, lossReason, winBidder);
            }
        }
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        // Returns null when no ad is loaded or the first wrapper holds no SDK ad.
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            CsjNativeFeedAdData data = (CsjNativeFeedAdData) nativeAdDataList.get(0);
            TTFeedAd ad = (TTFeedAd) data.getOriginNativeAdData();

            if (ad != null) {
                return ad.getMediaExtraInfo();
            }
        }
        return null;
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        // The list is emptied after super.destroyAd(), so later bidding calls find no ad.
        nativeAdDataList.clear();
    }

    @Override
    public void onError(int code, String message) {
        LogFactory.getLogger().d(TAG, () -> "onError: " + code + ":" + message);
        if (listener != null) {
            // The SDK message is used both as input to AdapterProxy.getReason and as the error
            // text.
            listener.onNativeAdFailToLoad(new WMAdapterError(code, AdapterProxy.getReason(message), message));
        }
    }

    @Override
    public void onFeedAdLoad(List<TTFeedAd> list) {
        LogFactory.getLogger().d(TAG, () -> "onFeedAdLoad: " + (list == null ? "null" : list.size()));
        AdListener listener = this.listener;
        if (list != null && !list.isEmpty()) {
            // The price comes from the first ad whose extra-info map has a "price" entry. Once it
            // is set, later ads' maps are not read, and it stays null if no ad has one.
            Object price = null;
            for (int i = 0; i < list.size(); i++) {
                TTFeedAd ad = list.get(i);
                CsjNativeFeedAdData nativeAdData = new CsjNativeFeedAdData(ad);
                nativeAdDataList.add(nativeAdData);

                if (price == null) {
                    // the first ad that reports a price decides the bid
                    Map<String, Object> map = ad.getMediaExtraInfo();
                    if (map != null) {
                        price = map.get("price");
                    }
                }
            }

            if (listener != null) {
                // The listener receives every wrapped ad, even though bidding later reaches only
                // the first.
                listener.onNativeAdLoadSuccess(nativeAdDataList, price);
            }
        } else if (listener != null) {
            // A null or empty list becomes a load failure with internal code 143, which is also
            // appended to the message.
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(143);
            error.setMessage(error.getMessage() + ": 143");
            listener.onNativeAdFailToLoad(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
        }
    }
}
