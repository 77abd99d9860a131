/*
 * Acts as the interstitial entry point: it picks a channel implementation by the ad type that the
 * base class reports and forwards load, show, bidding and destroy calls to it. loadAd creates
 * either KsInterstitialAdFullScreen or KsInterstitialAdExpress and passes itself in, so the
 * implementation reports events back through this adapter's call methods. Apart from
 * getBiddingToken, the other methods read that stored object and fall back, report not-ready or do
 * nothing while it is null.
 */
package com.velrilio.kuaishou;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomInterstitialAdapter;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;

public class InterstitialAdAdapter extends WMCustomInterstitialAdapter {

    private static final String TAG = "kuaishou.InterstitialAdAdapter";

    /**
     * Null before the first successful type selection and after destroyAd.
     */
    private KsInterstitialAd ksInterstitialAd;
    private String placementId;

    @Override
    public Object getChannelObject() {
        if (ksInterstitialAd == null) return null;
        return ksInterstitialAd.getChannelObject();
    }

    @Override
    public void loadAd(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {

        try {

            // The value is cast directly, so a non-String value throws and ends in the catch below
            // with internal code 142.
            placementId = (String) serverExtras.get("placementId");

            // 适配快手 Extra L
            if (!TextUtils.isEmpty(placementId) && (placementId.endsWith("L") || placementId.endsWith("l"))) {
                placementId = placementId.substring(0, placementId.length() - 1);
            }

            int type = getInterstitialAdType();

            LogFactory.getLogger().i(TAG, () -> "loadAd:" + placementId + "; " + type);

            if (TextUtils.isEmpty(placementId)) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(141);
                error.setMessage(error.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                return;
            }

            // 1: 全屏视频；0、2: 插屏
            if (type == 1) {
                ksInterstitialAd = new KsInterstitialAdFullScreen(this);
            } else if (type == 0 || type == 2) {
                ksInterstitialAd = new KsInterstitialAdExpress(this);
            } else {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(144);
                error.setMessage(error.getMessage() + ": 下发广告位子类型不支持");
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                return;
            }

            // The implementation parses the ID and reports success or failure through this
            // adapter.
            ksInterstitialAd.loadAd(placementId, localExtras, serverExtras);
        } catch (Throwable throwable) {
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(142);
            error.setMessage(error.getMessage() + ": 调用三方 load 方法异常崩溃: " + throwable.getMessage());
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
        }

    }


    @Override
    public boolean isReady() {
        return ksInterstitialAd != null && ksInterstitialAd.isReady();
    }

    @Override
    public void notifyBiddingResult(WMBidResult result) {

        try {
            LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + result.isWin + ":" + result.winEcpm);
            // Exceptions from the delegate are swallowed; their stack traces are printed only when
            // debug logging is on.
            if (ksInterstitialAd != null && result != null) {
                ksInterstitialAd.notifyBiddingResult(result);
            }
        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        return AdapterProxy.getBiddingToken(context, localExtras, serverExtras);
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        if (ksInterstitialAd != null) {
            return ksInterstitialAd.getMediaExtraOption();
        }
        return super.getMediaExtraOption();
    }

    @Override
    public void showAd(Activity activity, HashMap<String, String> extraMap, Map<String, Object> serverExtras) {
        try {
            // The snapshot is read once so the show call uses the same object the null check saw.
            // Not-ready and a throwing show are both reported as play errors, the latter with
            // internal code 163 passed as the extra code.
            KsInterstitialAd ksInterstitialAdSnapshot = ksInterstitialAd;
            if (!isReady() || ksInterstitialAdSnapshot == null) {
                callVideoAdPlayError(new WMAdapterError(TBError.ERROR_ADN_NOT_READY.getErrorCode(), TBError.ERROR_ADN_NOT_READY.getMessage()));
                return;
            }

            ksInterstitialAdSnapshot.showAd(activity, extraMap, serverExtras);

        } catch (Throwable e) {
            TBError error = TBError.ERROR_ADN_SHOW.copy();
            error.setInternalCode(163);
            error.setMessage(error.getMessage() + "; 渠道展示崩溃异常");
            error.setInternalMsg(e.getMessage());
            callVideoAdPlayError(new WMAdapterError(error.getErrorCode(), String.valueOf(error.getInternalCode()), error.getMessage()));
        }
    }

    @Override
    public void destroyAd() {

        // The implementation releases its own state first; the field is then cleared so later
        // calls take the fallback paths.
        if (ksInterstitialAd != null) {
            ksInterstitialAd.destroy();
            ksInterstitialAd = null;
        }
    }

}
