/*
 * Adapts the TTAdNative express native ad SDK to the mediation native adapter. loadAd reads the
 * requested view size from localExtra, gives it to the AdSlot builder and starts
 * loadNativeExpressAd with this object as the callback. The SDK then calls onNativeExpressAdLoad
 * or onError. On success each returned ad is wrapped in a CsjNativeExpressAdData, appended to the
 * shared nativeAdDataList and reported to the listener with a bid price. Later win, loss and
 * getMediaExtraInfo calls act only on the first wrapped ad, and destroyAd empties the list.
 */
package com.velrilio.csj;

import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;

import java.util.List;
import java.util.Map;

public class CsjNativeAdNormalExpress extends CsjNativeAd implements TTAdNative.NativeExpressAdListener {
    private static final String TAG = "csj.CsjNativeAdNormalExpress";

    public CsjNativeAdNormalExpress(WMCustomNativeAdapter adapter, AdListener listener) {
        super(adapter, listener);
    }

    @Override
    public void loadAd(AdSlot.Builder builder, TTAdNative adNative, Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        // Clearing first keeps an earlier load's results out of the list, because the load
        // callback only appends.
        nativeAdDataList.clear();
        // These defaults, width 340 and height 0, are used when localExtra is null, when a size
        // entry is missing or 0, or when reading the entries fails.
        float expressViewWidth = 340;
        float expressViewHeight = 0;
        try {
            if (localExtra != null) {
                // Both entries are cast to Integer, so a value of any other type throws, and the
                // catch then keeps both defaults. For example, width 300 with height 250 gives 300
                // x 250, and width 300 with height 0 gives 300 x 0.
                Object wObj = localExtra.get("ad_key_width");
                // width is only applied once the height has been read without error
                float width = wObj != null && ((Integer) wObj) != 0 ? Float.parseFloat(String.valueOf(wObj)) : 340;
                Object hObj = localExtra.get("ad_key_height");

                if (hObj != null && ((Integer) hObj) != 0) {
                    expressViewHeight = Float.parseFloat(String.valueOf(hObj));
                }
                expressViewWidth = width;
            }
        } catch (Exception e) {
            LogFactory.getLogger().e(TAG, () -> "expressViewWidth:" + e.getMessage());
        }
        // A height of 0 is passed through as is when no height was supplied.
        builder.setExpressViewAcceptedSize(expressViewWidth, expressViewHeight);

        adNative.loadNativeExpressAd(builder.build(), this);
    }

    @Override
    public void win(double price) {
        // Only the first wrapped ad gets the win notice. An empty list, or a wrapper whose SDK ad
        // has been destroyed, makes this a no-op.
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            CsjNativeExpressAdData data = (CsjNativeExpressAdData) nativeAdDataList.get(0);
            TTNativeExpressAd ad = (TTNativeExpressAd) data.getOriginNativeAdData();

            if (ad != null) {
                ad.win(price);
            }
        }
    }

    @Override
    public void loss(Double price, String lossReason, String winBidder) {
        // Follows the same first-ad rule as win, and the price, reason and bidder are forwarded as
        // given.
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            CsjNativeExpressAdData data = (CsjNativeExpressAdData) nativeAdDataList.get(0);
            TTNativeExpressAd ad = (TTNativeExpressAd) data.getOriginNativeAdData();

            if (ad != null) {
                ad.loss(price, lossReason, winBidder);
            }
        }
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        // Returns the first ad's extra info, or null when nothing is loaded or its SDK ad is gone.
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            CsjNativeExpressAdData data = (CsjNativeExpressAdData) nativeAdDataList.get(0);
            TTNativeExpressAd ad = (TTNativeExpressAd) data.getOriginNativeAdData();

            if (ad != null) {
                return ad.getMediaExtraInfo();
            }
        }
        return null;
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        // The list is emptied after super.destroyAd(), so later win, loss and getMediaExtraInfo
        // calls find no ad.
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
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
        LogFactory.getLogger().d(TAG, () -> "onNativeExpressAdLoad: " + (list == null ? "null" : list.size()));
        // The listener is read once into a local, so the success and failure branches use the same
        // reference.
        AdListener listener = this.listener;

        if (list != null && !list.isEmpty()) {
            // The price stays null if no ad reports one, and the listener then receives null. For
            // example, with three ads where only the second has a "price" entry, that value is
            // used and the third ad's map is never read.
            Object price = null;
            for (int i = 0; i < list.size(); i++) {
                TTNativeExpressAd ttNativeExpressAd = list.get(i);
                CsjNativeExpressAdData nativeAdData = new CsjNativeExpressAdData(ttNativeExpressAd);
                nativeAdDataList.add(nativeAdData);

                if (price == null) {
                    // the first ad that reports a price decides the bid
                    Map<String, Object> map = ttNativeExpressAd.getMediaExtraInfo();
                    if (map != null) {
                        price = map.get("price");
                    }
                }
            }

            if (listener != null) {
                // Every wrapped ad is passed here, even though the later bidding calls reach only
                // the first.
                listener.onNativeAdLoadSuccess(nativeAdDataList, price);
            }
        } else if (listener != null) {
            // A null or empty list counts as a load failure, with internal code 143 and a fixed
            // suffix added to the message.
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(143);
            error.setMessage(error.getMessage() + ": \u52a0\u8f7d\u56de\u8c03\u7684\u53c2\u6570\u5e7f\u544a\u5bf9\u8c61/\u5217\u8868\u4e3a\u7a7a");
            listener.onNativeAdFailToLoad(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
        }
    }
}
