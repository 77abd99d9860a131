/*
 * Wraps an ExpressInterstitialAd from the Baidu ads SDK so the mediation adapter can load, check,
 * show, bid on and destroy an express interstitial. loadAd builds a fresh SDK ad, registers this
 * object as its listener, and passes the adapter's bid floor and last bid info to it before
 * loading. The SDK callbacks then report load, exposure, click and close results back to the
 * adapter. Readiness comes either from the SDK or from the local isReady flag, which onADLoaded or
 * onAdCacheFailed set. After destroy, no callback reaches the adapter, because the adapter
 * reference is gone.
 */
package com.velrilio.baidu;

import android.app.Activity;
import android.content.Context;

import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.baidu.mobads.sdk.api.ExpressInterstitialListener;
import com.baidu.mobads.sdk.api.RequestParameters;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.models.BidInfo;
import com.velrilio.sdk.models.BidPrice;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BdInterstitialAdExpress extends BdInterstitialAd implements ExpressInterstitialListener {

    private static final String TAG = "baidu.BdInterstitialAdExpress";
    /**
     * Recreated on each loadAd and set to null by destroy, so every other method checks it for
     * null first.
     */
    private ExpressInterstitialAd bdExpressInterstitialAd;
    /**
     * Receives all load, show, click, close and bidding results, and is null after destroy.
     */
    private InterstitialAdAdapter interstitialAdapter;
    /**
     * Set by onADLoaded and read by onAdCacheFailed, which uses it to tell a cache failure after a
     * successful load from one without a load.
     */
    private boolean onAdLoaded;

    /**
     * Local readiness, used only when the adapter does not hand readiness to the channel.
     */
    private boolean isReady = false;

    public BdInterstitialAdExpress(InterstitialAdAdapter interstitialAdapter) {
        this.interstitialAdapter = interstitialAdapter;
    }

    @Override
    public Object getChannelObject() {
        return bdExpressInterstitialAd;
    }


    @Override
    public void loadAd(Context context, String placementId, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        // Clears readiness left over from a previous load before the new ad exists.
        isReady = false;
        bdExpressInterstitialAd = new ExpressInterstitialAd(context, placementId);
        bdExpressInterstitialAd.setLoadListener(this);

        if (interstitialAdapter != null) {
            int bidFloor = interstitialAdapter.getBidFloor();
            // A floor of zero or below is not sent to the SDK.
            if (bidFloor > 0) {
                bdExpressInterstitialAd.setBidFloor(bidFloor);
            }
            BidInfo lastBidInfo = interstitialAdapter.getLastBidInfo();
            // Sends the fields of the adapter's last bid info as custom ext values under
            // single-letter keys, and skips this step when there is none.
            if(lastBidInfo != null){
                bdExpressInterstitialAd.setRequestParameters(new RequestParameters.Builder()
                        .addCustExt("A",lastBidInfo.getWinner())
                        .addCustExt("B",lastBidInfo.getECpm())
                        .addCustExt("C",lastBidInfo.getBidType())
                        .addCustExt("S",lastBidInfo.getExposureStatus())
                        .addCustExt("D",lastBidInfo.getClickStatus())
                        .addCustExt("H",lastBidInfo.getFailReason())
                        .addCustExt("I",lastBidInfo.getSecondPrice())
                        .addCustExt("J",lastBidInfo.getBidTime())
                        .addCustExt("K",lastBidInfo.getRequestId())
                        .build());
            }
        }

        bdExpressInterstitialAd.load();
    }

    @Override
    public boolean isReady() {
        if(interstitialAdapter != null) {
            // When the adapter asks for channel readiness, the SDK's own isReady decides.
            // Otherwise the local flag set in onADLoaded or onAdCacheFailed decides.
            if (interstitialAdapter.isUseChannelIsReady()) {
                if(bdExpressInterstitialAd != null) {
                    return bdExpressInterstitialAd.isReady();
                }
                return false;
            }
            return isReady;
        }
        return false;
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        if(bdExpressInterstitialAd!=null) {
            // Only request_id is exposed, and without it an empty immutable map is returned.
            Object requestId = bdExpressInterstitialAd.getAdDataForKey("request_id");
            if(requestId != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("request_id", requestId);
                return map;
            }
        }
        return Collections.emptyMap();
    }

    @Override
    public void showAd(Context context, HashMap<String, String> options, Map<String, Object> extOption) {
        if (null != bdExpressInterstitialAd) {
            // Activity contexts go to show(Activity), and any other context uses the no-argument
            // show.
            if(context instanceof Activity) {
                bdExpressInterstitialAd.show((Activity) context);
            } else {
                bdExpressInterstitialAd.show();
            }
            return;
        }

        // Having no ad, for example before loadAd or after destroy, is reported to the adapter as
        // a play error instead of being thrown.
        if(interstitialAdapter != null){
            interstitialAdapter.callVideoAdPlayError(new WMAdapterError(TBError.ERROR_ADN_NOT_READY.getErrorCode(), TBError.ERROR_ADN_NOT_READY.getMessage()));
        }
    }

    @Override
    public void win(String price, LinkedHashMap<String, Object> extOption) {
        if(bdExpressInterstitialAd != null) {
            AdapterProxy.win(bdExpressInterstitialAd, price, extOption);
        }
    }

    @Override
    public void loss(String price, String reason, LinkedHashMap<String, Object> extOption) {
        if(bdExpressInterstitialAd != null) {
            AdapterProxy.loss(bdExpressInterstitialAd, reason, extOption);
        }
    }

    @Override
    public void destroy() {
        if (bdExpressInterstitialAd != null) {
            bdExpressInterstitialAd.destroy();
            bdExpressInterstitialAd = null;
        }
        // Dropping the adapter stops SDK callbacks that arrive after destroy from reaching it.
        interstitialAdapter = null;
    }

    @Override
    public void onADLoaded() {
        onAdLoaded = true;
        if(interstitialAdapter != null) {
            if (bdExpressInterstitialAd != null) {
                // Bidding type 1 reports the SDK's eCPM level and PECPM as the bid price,
                // regardless of fill type. The fill-type check that follows is separate, so both
                // reports can happen on one load.
                if (interstitialAdapter.getBiddingType() == 1) {
                    interstitialAdapter.callLoadBiddingSuccess(new BidPrice(bdExpressInterstitialAd.getECPMLevel(), null,bdExpressInterstitialAd.getPECPM()));
                }
            }
            if(interstitialAdapter.getFillType() == 1) { //使用load填充填充策略只会回调一个load方法
                isReady = true;
                interstitialAdapter.callLoadSuccess();
            }
        }
    }

    @Override
    public void onAdCacheFailed() {
        // A local copy lets the null check and the isReady call use the same reference.
        ExpressInterstitialAd ad = bdExpressInterstitialAd;
        // A cache failure after onADLoaded still counts as a successful load if the SDK says the
        // ad is ready. Otherwise a load error with internal code 143 is reported, and its message
        // ends in ": 143".
        if(onAdLoaded && ad!=null && ad.isReady()) {
            isReady = true;
            if(interstitialAdapter != null) {
                interstitialAdapter.callLoadSuccess();
                return;
            }
        } else {
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            int errorCode = 143;
            error.setInternalCode( errorCode);
            error.setMessage(error.getMessage()+": "+errorCode);
            if(interstitialAdapter != null){
                interstitialAdapter.callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(),error.getMessage()));
            }
        }
    }

    @Override
    public void onAdClick() {
        if (interstitialAdapter != null) {
            interstitialAdapter.callVideoAdClick();
        }
    }

    @Override
    public void onAdClose() {
        if (interstitialAdapter != null) {
            interstitialAdapter.onInterstitialAdClose();
        }
    }

    @Override
    public void onLpClosed() {
    }

    /**
     * Passes the SDK's code and message straight through as a load failure, the same way onNoAd
     * does.
     */
    @Override
    public void onAdFailed(int code, String message) {
        if (interstitialAdapter != null) {
            interstitialAdapter.callLoadFail(new WMAdapterError(code, message));
        }
    }

    public void onVideoDownloadSuccess() {
    }

    public void onVideoDownloadFailed() {
    }

    @Override
    public void onNoAd(int code, String message) {
        if (interstitialAdapter != null) {
            interstitialAdapter.callLoadFail(new WMAdapterError(code, message));
        }
    }

    @Override
    public void onADExposed() {
        // The adapter's show callback is driven by exposure, not by the call to showAd.
        if (interstitialAdapter != null) {
            interstitialAdapter.callVideoAdShow();
        }
    }

    @Override
    public void onADExposureFailed() {
        // Appends "; onADExposureFailed" to the message so the play error names the callback that
        // caused it.
        TBError error = TBError.ERROR_ADN_SHOW.copy();
        error.setMessage(error.getMessage()+"; "+"onADExposureFailed");
        if (interstitialAdapter != null) {
            interstitialAdapter.callVideoAdPlayError(new WMAdapterError(error.getErrorCode(), error.getMessage()));
        }
    }
}
