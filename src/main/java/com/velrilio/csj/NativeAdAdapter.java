/*
 * Loads native ads from TTAdSdk by choosing one of four CsjNativeAd implementations from the
 * native sub type and render type. The chosen implementation receives the AdSlot builder and the
 * SDK loader, and reports results through the AdListener callbacks implemented here. Successes are
 * reported with the list of ad data, preceded by a bid price when the bidding type is 1; failures
 * pass the error through. Readiness, render mode and bidding notifications are delegated to the
 * chosen implementation, which destroyAd destroys and forgets.
 */
package com.velrilio.csj;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.List;
import java.util.Map;

/**
 * 穿山甲平台 原生广告适配器
 * <p>
 * 根据广告位子类型（普通 / draw）和渲染类型（模板渲染 / 自渲染）选择对应的实现。
 */
public class NativeAdAdapter extends WMCustomNativeAdapter implements CsjNativeAd.AdListener {
    private static final String TAG = "csj.NativeAdAdapter";
    private String placementId;
    /**
     * Created in loadAd and cleared in destroyAd. Methods copy it to a local before use so the
     * null check and the call see the same object.
     */
    private CsjNativeAd ttNativeAd;

    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> extraData) {
        try {
            // A non-String placementId or a null extraData throws here; the catch below reports
            // that as load error 142.
            placementId = (String) extraData.get("placementId");
            int subType = getNativeSubType();
            int renderType = getNativeAdType();
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId + "; " + subType + "; " + renderType);

            if (TextUtils.isEmpty(placementId)) {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(141);
                tbError.setMessage(tbError.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }

            // AdSlot 构造
            AdSlot.Builder adSlotBuilder = new AdSlot.Builder()
                    .setCodeId(placementId);
            // Bidding type 0 attaches the string from getHbResponseStr() to the slot.
            if (getBiddingType() == 0) {
                adSlotBuilder.withBid(getHbResponseStr());
            }

            // Bidding type 1 requests exactly one ad; every other type asks for getAdCount().
            if (getBiddingType() == 1) {
                adSlotBuilder.setAdCount(1);
            } else {
                adSlotBuilder.setAdCount(getAdCount());
            }

            //TTAdNative和回调初始化
            TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);

            // Sub type 1 or 2 combined with render type 0 or 1 selects one of four
            // implementations, each constructed with this adapter passed twice. For example, sub
            // type 2 with render type 1 gives CsjNativeAdDrawUnified.
            if (subType == 1 && renderType == 0) {      //普通模板渲染
                ttNativeAd = new CsjNativeAdNormalExpress(this, this);
            } else if (subType == 1 && renderType == 1) {//普通自渲染
                ttNativeAd = new CsjNativeAdNormalUnified(this, this);
            } else if (subType == 2 && renderType == 0) {//draw模板渲染
                ttNativeAd = new CsjNativeAdDrawExpress(this, this);
            } else if (subType == 2 && renderType == 1) {//draw自渲染
                ttNativeAd = new CsjNativeAdDrawUnified(this, this);
            }

            // When no implementation is set for the load, the load fails with code 144 and the SDK
            // is not called.
            if (ttNativeAd != null) {
                ttNativeAd.loadAd(adSlotBuilder, adNative, context, localExtra, extraData);
            } else {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(144);
                tbError.setMessage(tbError.getMessage() + ": " + "下发广告位子类型不支持");
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
            }
        } catch (Throwable throwable) {
            if (LogFactory.getLogger().isDebug()) {
                throwable.printStackTrace();
            }
            TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(142);
            tbError.setMessage(tbError.getMessage() + ": " + "调用三方 load 方法异常崩溃: " + throwable.getMessage());
            callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        // Needs both a chosen implementation and that implementation's own readiness.
        return ttNativeAd != null && ttNativeAd.isReady();
    }

    /**
     * 获取竞价所需的 BidToken。
     */
    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra, Map<String, Object> extraData) {
        return AdapterProxy.getBiddingToken(context, localExtra, extraData);
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        // Only the first ad in the list is inspected. Its original SDK object must be an express
        // ad or a feed ad; any other object, an empty list or missing info falls back to the base
        // options.
        CsjNativeAd tempAd = ttNativeAd;
        if (tempAd != null) {
            List<WMCustomNativeAdData> nativeAdDataList = tempAd.getNativeAdDataList();
            if (!nativeAdDataList.isEmpty()) {
                Object originNativeAdData = nativeAdDataList.get(0).getOriginNativeAdData();
                Map<String, Object> mediaExtraInfo = null;
                if (originNativeAdData instanceof TTNativeExpressAd) {
                    mediaExtraInfo = ((TTNativeExpressAd) originNativeAdData).getMediaExtraInfo();
                } else if (originNativeAdData instanceof TTFeedAd) {
                    mediaExtraInfo = ((TTFeedAd) originNativeAdData).getMediaExtraInfo();
                }
                if (mediaExtraInfo != null) {
                    return AdapterProxy.getRequestId(mediaExtraInfo);
                }
            }
        }
        return super.getMediaExtraOption();
    }

    /**
     * 将竞价结果通知给渠道广告
     */
    @Override
    public void notifyBiddingResult(WMBidResult result) {
        LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + result.isWin + ":" + result.winEcpm);
        try {
            AdapterProxy.notifyBiddingResult(result, new BidResultCallback() {
                @Override
                public void win(Double secondPrice) {
                    CsjNativeAd tempAd = ttNativeAd;
                    if (tempAd == null) return;
                    tempAd.win(secondPrice);
                }

                @Override
                public void loss(Double winPrice, String lossReason, String lossWinnerAdn) {
                    CsjNativeAd tempAd = ttNativeAd;
                    if (tempAd == null) return;
                    tempAd.loss(winPrice, lossReason, lossWinnerAdn);
                }
            });
        } catch (Throwable throwable) {
            if (LogFactory.getLogger().isDebug()) {
                throwable.printStackTrace();
            }
        }
    }

    @Override
    public boolean isExpressRender() {
        // Reports false until an implementation has been chosen.
        CsjNativeAd tempAd = ttNativeAd;
        if (tempAd != null) {
            return tempAd.isExpressRender();
        }
        return false;
    }

    @Override
    public void destroyAd() {
        // The base teardown runs first. Then the implementation is destroyed and dropped, so a
        // later isReady returns false and bidding notifications are ignored.
        super.destroyAd();
        CsjNativeAd tempAd = ttNativeAd;
        if (tempAd == null) return;
        tempAd.destroyAd();
        ttNativeAd = null;
    }

    @Override
    public void onNativeAdLoadSuccess(List<WMCustomNativeAdData> nativeAdDataList, Object priceValue) {
        LogFactory.getLogger().i(TAG, () -> "onNativeAdLoadSuccess:" + priceValue);
        // With bidding type 1 the price is reported before the ads, and a null price bids "0";
        // other types report the ads only.
        if (getBiddingType() == 1) {
            String price = "0";
            if (priceValue != null) {
                price = String.valueOf(priceValue);
            }
            callLoadBiddingSuccess(new BidPrice(price));
        }
        callLoadSuccess(nativeAdDataList);
    }

    @Override
    public void onNativeAdFailToLoad(WMAdapterError error) {
        LogFactory.getLogger().i(TAG, () -> "onNativeAdFailToLoad:" + (error == null ? "null" : error));
        // Errors from the implementation are forwarded unchanged, including a null error.
        callLoadFail(error);
    }
}
