/*
 * Connects the mediation framework's interstitial slot to the channel SDK's WindNewInterstitialAd
 * object. loadAd checks the placement id, builds a request, registers this adapter as listener and
 * starts a load in one of three bidding modes. The SDK's callbacks are then turned into the base
 * class's load, bidding-price, show, click, close and error events. The interstitialAd field is
 * the only shared state: it is created by loadAd and released by destroyAd, and the show,
 * readiness, bidding-result and extra-option methods check it for null before use, so loadAd has
 * to run before them.
 */
package com.velrilio.sigmob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.newInterstitial.WindNewInterstitialAd;
import com.sigmob.windad.newInterstitial.WindNewInterstitialAdListener;
import com.sigmob.windad.newInterstitial.WindNewInterstitialAdRequest;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomInterstitialAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;

public class InterstitialAdAdapter extends WMCustomInterstitialAdapter implements WindNewInterstitialAdListener {


    public static final String logTag = "sigmob.InterstitialAdAdapter";

    /**
     * Replaced on each loadAd and set to null by destroyAd; null before the first load, which is
     * the case the other methods guard against.
     */
    public WindNewInterstitialAd interstitialAd;

    @Override
    public void loadAd(final Context context, final Map<String, Object> localExtras, final Map<String, Object> serverExtras) {

        try {
            // The placement id is read from the third argument (serverExtras), while the second
            // map is what gets passed into the request.
            final String placementId = (String) serverExtras.get("placementId");
            // Used only in the log line below; no branch of the load path depends on it.
            final int interstitialAdType = getInterstitialAdType();
            LogFactory.getLogger().i(logTag, () -> "loadAd: "+placementId + ":" + interstitialAdType);

            // A missing key gives null and an empty value gives "", and both are reported here as
            // a load failure with internal code 141 before any ad object exists; a non-String
            // value instead fails at the cast above and ends in the catch block with code 142.
            if (TextUtils.isEmpty(placementId)) {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(141); // 加载广告传递的参数错误
                tbError.setMessage(tbError.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }

            WindNewInterstitialAdRequest interstitialAdRequest = new WindNewInterstitialAdRequest(placementId,
                    getUserId(), localExtras);
            interstitialAdRequest.setExtOptions(AdapterProxy.createExtOptions(logTag, this));

            // The listener is registered before any loadAd call below, so the load callbacks for
            // this request reach this adapter.
            interstitialAd = new WindNewInterstitialAd(interstitialAdRequest);
            interstitialAd.setWindNewInterstitialAdListener(this);

            // Three load paths: type 0 passes the getHbResponseStr() string to loadAd, type 1
            // applies an optional floor and a currency and then loads with no argument, and any
            // other value loads with no argument and no floor.
            final int biddingType = getBiddingType();
            if (biddingType == 0) {
                interstitialAd.loadAd(getHbResponseStr());
            } else if(biddingType == 1) {
                int floor = getBidFloor();
                // setBidFloor is called only with a positive value, e.g. a floor of 0 is skipped
                // while 50 is passed as 50.
                if (floor > 0) {
                    interstitialAd.setBidFloor(floor);
                }
                interstitialAd.setCurrency("CNY"); // 人民币
                interstitialAd.loadAd();
            } else {
                interstitialAd.loadAd();
            }
        } catch (Throwable ex) {
            TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(142); // 加载广告调用三方的异常崩溃
            tbError.setMessage(tbError.getMessage() + ": 调用三方 load 方法异常崩溃: " + ex.getMessage());
            callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
        }

    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        // Releasing the SDK object and clearing the field makes isReady return false afterwards,
        // so a later showAd reports not-ready; a repeated call skips this block.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public Object getChannelObject() {
        // The raw SDK object, or null before loadAd and after destroyAd.
        return interstitialAd;
    }



    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {

        // Needs no ad object, so a token can be produced before loadAd has created one.
        return AdapterProxy.getBiddingToken(context, localExtras, serverExtras);
    }

    @Override
    public void notifyBiddingResult(WMBidResult bidResult) {
        LogFactory.getLogger().i(logTag, () -> "notifyBiddingResult: "+bidResult.isWin + ":"+bidResult.winEcpm);
        // Results that arrive while no ad exists are only logged; otherwise
        // AdapterProxy.castBiddingInfo converts the result, and isWin chooses between the win and
        // loss notification.
        if (interstitialAd != null ) {
            Map map = AdapterProxy.castBiddingInfo(bidResult);
            LogFactory.getLogger().d(logTag, () -> "notifyBiddingResult map: "+map);
            if (bidResult.isWin) {
                interstitialAd.sendWinNotificationWithInfo(map);
            } else {
                interstitialAd.sendLossNotificationWithInfo(map);
            }


        }

    }

    @Override
    public void showAd(Activity activity, HashMap<String, String> options, Map<String, Object> extra) {

        try {
            // Shows only when the SDK reports ready, passing the caller's options map through;
            // every other case is reported as a play error.
            if (interstitialAd != null && interstitialAd.isReady()) {

                interstitialAd.show(options);

            } else {
                // Used as is, without copy(), because nothing is changed on it here.
                TBError tbError = TBError.ERROR_ADN_NOT_READY;
                callVideoAdPlayError(new WMAdapterError(tbError.getErrorCode(), tbError.getMessage()));
            }

        } catch (Throwable ex) {
            // A throw during show becomes a play error with code 163, the exception message stored
            // as internal message and the internal code sent as a string.
            TBError tbError = TBError.ERROR_ADN_SHOW.copy();
            tbError.setInternalCode(163); // 渠道展示崩溃
            tbError.setMessage(tbError.getMessage()+"; 渠道展示崩溃异常");
            tbError.setInternalMsg(ex.getMessage());
            callVideoAdPlayError(new WMAdapterError(tbError.getErrorCode(), String.valueOf(tbError.getInternalCode()), tbError.getMessage()));
        }
    }

    @Override
    public boolean isReady() {

        return interstitialAd != null && interstitialAd.isReady();
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        // Returns null rather than a base-class value while no ad exists.
        if (interstitialAd != null) {
            return AdapterProxy.getMediaExtraOption(interstitialAd.getSaasOptions());
        }
        return null;
    }

    @Override
    public void onInterstitialAdLoadSuccess(String placementId) {
        LogFactory.getLogger().i(logTag, () -> "onInterstitialAdLoadSuccess");
        // Forwarded without a price; the price is reported from onInterstitialAdPreLoadSuccess.
        callLoadSuccess();
    }


    @Override
    public void onInterstitialAdPreLoadSuccess(String placementId) {
        // A price is reported only when an ad exists and getEcpm gives a non-empty string, e.g.
        // "120" leads to BidPrice("120"), while null or "" reports nothing; the bidding type is
        // not checked.
        String ecpm = null;
        if (interstitialAd != null) {
            ecpm = interstitialAd.getEcpm();
        }

        // Copied into a variable that is never reassigned so the lambda can capture it, since ecpm
        // is assigned twice.
        String finalEcpm = ecpm;
        LogFactory.getLogger().i(logTag, () -> "adapterDidLoadBiddingPriceSuccess:" + finalEcpm);
        if (finalEcpm != null && !finalEcpm.isEmpty()) {

            callLoadBiddingSuccess(new BidPrice(ecpm));
        }
    }

    /**
     * A pre-load failure forwards no event.
     */
    @Override
    public void onInterstitialAdPreLoadFail(String placementId) {

    }

    @Override
    public void onInterstitialAdLoadError(WindAdError windAdError, String placementId) {
        LogFactory.getLogger().i(logTag, () -> "onInterstitialAdLoadError: " + (windAdError == null ? "null" : windAdError));
        callLoadFail(new WMAdapterError(windAdError.getErrorCode(), windAdError.getMessage()));
    }

    @Override
    public void onInterstitialAdShow(String placementId) {
        LogFactory.getLogger().i(logTag, () -> "onInterstitialAdShow");
        callVideoAdShow();
    }

    @Override
    public void onInterstitialAdShowError(WindAdError windAdError, String placementId) {
        LogFactory.getLogger().i(logTag, () -> "onInterstitialAdShowError: " + (windAdError == null ? "null" : windAdError));
        TBError tbError = TBError.ERROR_ADN_SHOW.copy();
        // With an SDK error the code and message are appended, e.g. code 7 and "timeout" give
        // "...; onInterstitialAdShowError: 7; timeout"; without one only the callback name is
        // appended.
        tbError.setMessage(tbError.getMessage() + (windAdError == null ? "; onInterstitialAdShowError" : String.format("; onInterstitialAdShowError: %d; %s", windAdError.getErrorCode(), windAdError.getMessage())));
        callVideoAdPlayError(new WMAdapterError(tbError.getErrorCode(), tbError.getMessage()));
    }

    /**
     * Show, click and close callbacks each map to one video-ad event of the base class.
     */
    @Override
    public void onInterstitialAdClicked(String placementId) {
        LogFactory.getLogger().i(logTag, () -> "onInterstitialAdClicked");
        callVideoAdClick();
    }

    @Override
    public void onInterstitialAdClosed(String placementId) {
        LogFactory.getLogger().i(logTag, () -> "onInterstitialAdClosed");
        callVideoAdClosed();
    }


}
