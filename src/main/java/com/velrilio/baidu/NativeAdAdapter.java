/*
 * Adapts one network's native ads to the mediation SDK's custom native adapter. loadAd chooses an
 * express or unified implementation from the native sub type and template type and passes this
 * adapter to it both as owner and as load listener. The implementation answers through
 * onNativeAdLoadSuccess or onNativeAdFailToLoad, which forward the ads, an optional bid price and
 * errors to the SDK. Bidding results, readiness, extra options and destruction are forwarded to
 * the stored implementation.
 */
package com.velrilio.baidu;

import android.content.Context;
import android.text.TextUtils;

import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NativeAdAdapter extends WMCustomNativeAdapter implements BdNativeAd.AdListener {
    private static final String TAG = "baidu.NativeAdAdapter";
    /**
     * Holds the most recently created implementation; destroyAd does not clear it.
     */
    private BdNativeAd bdNativeAd;
    private String placementId;

    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        try {
            // A missing serverExtra or a non-String id throws and is reported through the catch
            // block as code 142.
            placementId = (String) serverExtra.get("placementId");
            int adSubType = getNativeSubType();
            int templateType = getNativeAdType();
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId + "; " + adSubType + "; " + templateType);

            if (TextUtils.isEmpty(placementId)) {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(141);
                tbError.setMessage(tbError.getMessage() + ": " + "传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }

            // 根据子类型和渲染类型选择广告实现
            BdNativeAd ad = bdNativeAd;
            // Sub type 1 with template 0 gives express, sub type 1 with template 1 gives unified,
            // sub type 2 with template 1 gives unified with the extra flag; every other pair
            // creates nothing.
            switch (adSubType) {
                case 1:
                    if (templateType == 0) {
                        ad = bdNativeAd = new BdNativeAdExpress(this, this);
                    } else if (templateType == 1) {
                        ad = bdNativeAd = new BdNativeAdUnified(this, this);
                    }
                    break;
                case 2:
                    if (templateType == 1) {
                        ad = bdNativeAd = new BdNativeAdUnified(this, this, true);
                    }
                    break;
            }

            if (ad == null) {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(144);
                tbError.setMessage(tbError.getMessage() + ": 下发广告位子类型不支持");
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }

            // The outcome arrives later through the listener methods below, not as a return value.
            ad.loadAd(context, placementId, localExtra, serverExtra);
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
        return bdNativeAd != null && bdNativeAd.isReady();
    }

    @Override
    public void notifyBiddingResult(WMBidResult bidResult) {
        try {
            LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + bidResult.isWin + ":" + bidResult.winEcpm);
            // With no implementation the bidding result is dropped without any callback.
            if (bdNativeAd == null || bidResult == null) return;

            // The ecpm and reason are read by key; String.valueOf renders a missing entry as
            // "null".
            final LinkedHashMap<String, Object> bidding = AdapterProxy.castBiddingInfo(bidResult);
            LogFactory.getLogger().d(TAG, () -> "notifyBiddingResult info: " + bidding);

            if (bidResult.isWin) {
                bdNativeAd.win(String.valueOf(bidding.get("ecpm")), bidding);
            } else {
                bdNativeAd.loss(String.valueOf(bidding.get("ecpm")),String.valueOf(bidding.get("reason")), bidding);
            }
        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        // Before any implementation exists, the base class options are returned.
        if (bdNativeAd != null) {
            return bdNativeAd.getMediaExtraOption();
        }
        return super.getMediaExtraOption();
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        if (bdNativeAd != null) {
            bdNativeAd.destroyAd();
        }
    }

    @Override
    public boolean isExpressRender() {
        // Reports non-express rendering whichever implementation was chosen.
        return false;
    }

    @Override
    public void onNativeAdLoadSuccess(List<WMCustomNativeAdData> ads, String ecpm, String currency) {
        LogFactory.getLogger().i(TAG, () -> "onNativeAdLoadSuccess: " + ecpm + ":" + currency);
        // Only for bidding type 1 is a price reported, and before the load success; an empty ecpm
        // becomes "0", so "" with currency c gives a bid price of "0" in c.
        if (getBiddingType() == 1) {
            String price = TextUtils.isEmpty(ecpm) ? "0" : ecpm;
            callLoadBiddingSuccess(new BidPrice(price, null, currency));
        }
        // The ads are passed on unchanged for every bidding type.
        callLoadSuccess(ads);
    }

    @Override
    public void onNativeAdFailToLoad(WMAdapterError error) {
        LogFactory.getLogger().i(TAG, () -> "onNativeAdFailToLoad:" + error);
        // The implementation's error is forwarded as it is, with no added internal code.
        callLoadFail(error);
    }
}
