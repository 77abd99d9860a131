/*
 * Connects the framework's splash slot to the channel SDK's WindSplashAD and shows the ad inside a
 * container supplied by the caller. loadAd checks the placement id, builds a request with
 * auto-hide disabled, creates the ad with this adapter as listener and starts a load in one of
 * three bidding modes. The SDK callbacks are turned into splash load, price, show, click, close,
 * skip and error events, and in bidding type 1 the price is reported from the load-success
 * callback. The splashAd field is created by loadAd and released by destroyAd, and the other
 * methods that use it check it for null.
 */
package com.velrilio.sigmob;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.sigmob.windad.Splash.WindSplashAD;
import com.sigmob.windad.Splash.WindSplashADListener;
import com.sigmob.windad.Splash.WindSplashAdRequest;
import com.sigmob.windad.WindAdError;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomSplashAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.Map;

public class SplashAdAdapter extends WMCustomSplashAdapter implements WindSplashADListener {


    public static final String logTag = "sigmob.SplashAdAdapter";

    /**
     * Latest placement id, used in the destroyAd log; assigned before validation.
     */
    public String placementId;

    public WindSplashAD splashAd;


    @Override
    public void loadAd(final Context context, final Map<String, Object> localExtras, final Map<String, Object> serverExtras) {

        try {
            // The placement id is read from serverExtras, and that same map is also passed into the
            // request.
            placementId = (String) serverExtras.get("placementId");

            LogFactory.getLogger().d(logTag, () -> " loadAd:" + placementId);
            // Null or empty ids fail with internal code 141 before any ad object is built.
            if (TextUtils.isEmpty(placementId)) {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(141); // 加载广告传递的参数错误
                tbError.setMessage(tbError.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }


            WindSplashAdRequest splashADRequest = new WindSplashAdRequest(placementId, getUserId(), serverExtras);
            splashADRequest.setExtOptions(AdapterProxy.createExtOptions(logTag, this));
            splashADRequest.setDisableAutoHideAd(true);
            // The listener is passed to the constructor, so callbacks are wired before loadAd
            // below.
            splashAd = new WindSplashAD(splashADRequest, this);

            final int biddingType = getBiddingType();
            // Type 0 loads with the getHbResponseStr() string, type 1 sends a positive floor and
            // the currency first, and other types load plainly.
            if (biddingType == 0) {
                splashAd.loadAd(getHbResponseStr());
            } else if (biddingType == 1) {
                int floor = getBidFloor();
                if (floor > 0) {
                    splashAd.setBidFloor(floor);
                }

                splashAd.setCurrency("CNY"); // 人民币
                splashAd.loadAd();
            } else {
                splashAd.loadAd();
            }

            LogFactory.getLogger().d(logTag, () -> " loadAd:" + placementId + " bidType " + biddingType);

        } catch (Exception ex) {
            TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(142); // 加载广告调用三方的异常崩溃
            tbError.setMessage(tbError.getMessage() + ": 调用三方 load 方法异常崩溃: " + ex.getMessage());
            callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
        }
    }


    @Override
    public void destroyAd() {

        LogFactory.getLogger().i(logTag, () -> "destroyAd :" + placementId);

        if (splashAd != null) {
            splashAd.destroy();
            splashAd = null;
        }

    }

    @Override
    public Object getChannelObject() {
        return splashAd;
    }


    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        return AdapterProxy.getBiddingToken(context, localExtras, serverExtras);
    }

    @Override
    public void notifyBiddingResult(WMBidResult bidResult) {
        LogFactory.getLogger().i(logTag, () -> "notifyBiddingResult: "+bidResult.isWin + ":"+bidResult.winEcpm);
        if (splashAd != null ) {
            Map map = AdapterProxy.castBiddingInfo(bidResult);
            LogFactory.getLogger().d(logTag, () -> "notifyBiddingResult map: "+map);
            if (bidResult.isWin) {
                splashAd.sendWinNotificationWithInfo(map);
            } else {
                splashAd.sendLossNotificationWithInfo(map);
            }
        }

    }

    @Override
    public void showAd(ViewGroup container, Map<String, Object> extra) {

        try {
            LogFactory.getLogger().d(logTag, () -> " showAd ");
            // isReady already requires splashAd to be non-null, so show runs only when the SDK
            // reports ready; a not-ready ad is reported through callSplashAdShowError.
            if (isReady()) {
                if (splashAd != null) {
                    splashAd.show(container);
                } else {
                    TBError tbError = TBError.ERROR_ADN_NOT_READY;
                    callSplashAdShowError(new WMAdapterError(tbError.getErrorCode(), tbError.getMessage()));
                }
            } else {
                TBError tbError = TBError.ERROR_ADN_NOT_READY.copy();
                callSplashAdShowError(new WMAdapterError(tbError.getErrorCode(), tbError.getMessage()));
            }
        } catch (Throwable ex) {
            // A throw during show is reported with code 163, the exception message as internal
            // message and the code sent as a string.
            TBError tbError = TBError.ERROR_ADN_SHOW.copy();
            tbError.setInternalCode(163); // 渠道展示崩溃
            tbError.setMessage(tbError.getMessage()+"; 渠道展示崩溃异常");
            tbError.setInternalMsg(ex.getMessage());
            callSplashAdShowError(new WMAdapterError(tbError.getErrorCode(), String.valueOf(tbError.getInternalCode()), tbError.getMessage()));
        }

    }


    @Override
    public boolean isReady() {
        return splashAd != null && splashAd.isReady();
    }


    @Override
    public Map<String, Object> getMediaExtraOption() {
        // Falls back to the base class value while no ad exists.
        if (splashAd != null) {
            return AdapterProxy.getMediaExtraOption(splashAd.getSaasOptions());
        }
        return super.getMediaExtraOption();
    }

    @Override
    public void onSplashAdLoadSuccess(String placementId) {

        LogFactory.getLogger().i(logTag, () -> "onSplashAdLoadSuccess:" + placementId);
        // In bidding type 1 the price from getEcpm is reported before callLoadSuccess; in the
        // other types only load success is reported.
        if (splashAd != null && getBiddingType() == 1) {
            callLoadBiddingSuccess(new BidPrice(splashAd.getEcpm()));
        }
        callLoadSuccess();
    }

    @Override
    public void onSplashAdLoadFail(WindAdError windAdError, String placementId) {
        LogFactory.getLogger().i(logTag, () -> "onSplashAdLoadFail:" + windAdError.toString());
        callLoadFail(new WMAdapterError(windAdError.getErrorCode(), windAdError.getMessage()));
    }

    @Override
    public void onSplashAdShow(String placementId) {
        callSplashAdShow();

    }

    @Override
    public void onSplashAdShowError(final WindAdError error, final String placementId) {
        TBError tbError = TBError.ERROR_ADN_SHOW.copy();
        // The SDK code becomes the internal code and is appended with the message, e.g. code 7 and
        // "timeout" give "...; onSplashAdShowError: 7; timeout".
        tbError.setInternalCode(error.getErrorCode());
        tbError.setMessage(tbError.getMessage() + String.format("; onSplashAdShowError: %d; %s", error.getErrorCode(), error.getMessage()));
        callSplashAdShowError(new WMAdapterError(tbError.getErrorCode(), tbError.getMessage()));

    }

    @Override
    public void onSplashAdClick(String placementId) {
        callSplashAdClick();

    }

    @Override
    public void onSplashAdClose(String placementId) {

        callSplashAdClosed();

    }

    /**
     * A skip is reported as its own event, apart from close.
     */
    @Override
    public void onSplashAdSkip(String placementId) {
        callSplashAdSkipped();
    }


}
