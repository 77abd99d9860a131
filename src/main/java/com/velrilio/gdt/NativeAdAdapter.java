/*
 * Picks a GdtNativeAd implementation from the native ad type and subtype, starts the load through
 * it, and relays its results to the framework. Type 0 uses the template implementation, and type 1
 * with subtype 2 or 1 uses the self-rendered implementation with the large-image flag on or off.
 * The implementation reports back through this class as its AdListener, via onNativeAdLoadSuccess
 * or onNativeAdFailToLoad. Readiness, extra options, bidding results and teardown are all
 * delegated to the current implementation.
 */
package com.velrilio.gdt;

import android.content.Context;
import android.text.TextUtils;

import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.List;
import java.util.Map;

public class NativeAdAdapter extends WMCustomNativeAdapter implements GdtNativeAd.AdListener {
    private static final String TAG = "gdt.NativeAdAdapter";
    private String placementId;
    private GdtNativeAd gdtNativeAd;

    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        try {
            placementId = (String) serverExtra.get("placementId");
            final int nativeAdSubType = getNativeSubType();
            final int nativeAdType = getNativeAdType();
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId + "; " + nativeAdSubType + "; " + nativeAdType);
            // placementId 为空
            if (TextUtils.isEmpty(placementId)) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(141);
                error.setMessage(error.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                return;
            }
            // Starts from any implementation kept from an earlier load. For an unsupported type or
            // subtype that earlier instance is reused, and the 144 failure below happens only when
            // none exists.
            GdtNativeAd impl = gdtNativeAd;

            // 模板
            if (nativeAdType == 0) {
                impl = new GdtNativeAdExpress(this, this);
                gdtNativeAd = impl;
            }
            // 自渲染
            else if (nativeAdType == 1) {
                // 自渲染大图
                if (nativeAdSubType == 2) {
                    impl = new GdtNativeAdUnified(this, this, true);
                    gdtNativeAd = impl;
                }
                // 自渲染非大图
                else if (nativeAdSubType == 1) {
                    impl = new GdtNativeAdUnified(this, this, false);
                    gdtNativeAd = impl;
                }
            }

            if (impl == null) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(144);
                error.setMessage(error.getMessage() + ": 下发广告位子类型不支持");
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                return;
            }

            // Results arrive asynchronously through the AdListener callbacks below, not as a
            // return value.
            impl.loadAd(context, placementId, localExtra, serverExtra);

        } catch (Throwable th) {
            if (LogFactory.getLogger().isDebug()) {
                th.printStackTrace();
            }
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(142);
            error.setMessage(error.getMessage() + ": 调用三方 load 方法异常崩溃: " + th.getMessage());
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        final GdtNativeAd impl = gdtNativeAd;
        return impl != null && impl.isReady();
    }

    @Override
    public boolean isExpressRender() {
        // Returns false for every type, the template path included.
        return false;
    }

    @Override
    public void notifyBiddingResult(WMBidResult result) {
        LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + result.isWin + ":" + result.winEcpm);
        try {
            final GdtNativeAd impl = gdtNativeAd;
            if (impl != null) {
                // Only items whose origin object is a NativeUnifiedADData receive the result, and
                // other items are skipped. Any exception is only logged.
                for (WMCustomNativeAdData adData : impl.getNativeAdDataList()) {
                    Object originAd = adData.getOriginNativeAdData();
                    if (originAd instanceof NativeUnifiedADData) {
                        AdapterProxy.notifyNativeBiddingResult(result, (NativeUnifiedADData) originAd, this);
                    }
                }
            }
        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        return AdapterProxy.getBiddingToken(context, localExtra, serverExtra);
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        final GdtNativeAd impl = gdtNativeAd;
        if (impl != null) {
            return impl.getMediaExtraOption();
        }
        return super.getMediaExtraOption();
    }

    @Override
    public void destroyAd() {
        // The parent's teardown runs first. The implementation is then destroyed and cleared, so
        // isReady returns false afterwards.
        super.destroyAd();
        final GdtNativeAd impl = gdtNativeAd;
        if (impl != null) {
            impl.destroyAd();
            gdtNativeAd = null;
        }
    }

    @Override
    public void onNativeAdLoadSuccess(List<WMCustomNativeAdData> allAdData, Object ecpm) {
        LogFactory.getLogger().i(TAG, () -> "onNativeAdLoadSuccess: " + ecpm);
        // Bidding type 1 reports the price before load success. String.valueOf turns an Integer
        // 120 into "120" and a null ecpm into "null".
        if (getBiddingType() == 1) {
            callLoadBiddingSuccess(new BidPrice(String.valueOf(ecpm)));
        }
        callLoadSuccess(allAdData);
    }

    @Override
    public void onNativeAdFailToLoad(WMAdapterError error) {
        LogFactory.getLogger().i(TAG, () -> "onNativeAdFailToLoad: " + error);
        callLoadFail(error);
    }
}
