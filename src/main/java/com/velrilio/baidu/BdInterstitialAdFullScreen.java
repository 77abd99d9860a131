/*
 * Wraps a Baidu full-screen video ad so a mediation adapter can load, show and settle bids on it,
 * and forwards each SDK listener callback to that adapter. loadAd builds a fresh FullScreenVideoAd
 * with this object as its listener, applies the adapter's floor and last bid result, then starts
 * the load. Load success is reported from onAdLoaded or from onVideoDownloadSuccess, depending on
 * the adapter's fill type. Every callback reads the shared adapter reference, and once destroy
 * clears it they all do nothing.
 */
package com.velrilio.baidu;

import android.content.Context;

import com.baidu.mobads.sdk.api.FullScreenVideoAd;
import com.baidu.mobads.sdk.api.RequestParameters;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.models.BidInfo;
import com.velrilio.sdk.models.BidPrice;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BdInterstitialAdFullScreen extends BdInterstitialAd implements FullScreenVideoAd.FullScreenVideoAdListener {

    private static final String TAG = "baidu.BdInterstitialAdFullScreen";
    public FullScreenVideoAd bdFullScreenVideoAd;
    /**
     * Reset to false on each load and set true only on the fill-type branch that reports load
     * success; read by isReady() when the adapter does not defer to the channel's own readiness.
     */
    private boolean isReady = false;

    private InterstitialAdAdapter interstitialAdapter;

    public BdInterstitialAdFullScreen(InterstitialAdAdapter interstitialAdapter) {
        this.interstitialAdapter = interstitialAdapter;
    }

    @Override
    public Object getChannelObject() {
        return bdFullScreenVideoAd;
    }

    @Override
    public void loadAd(Context context, String placementId, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        isReady = false;
        // The ad is created before the adapter check, so without an adapter the object exists but
        // load() is never called.
        bdFullScreenVideoAd = new FullScreenVideoAd(context, placementId, this);
        if (interstitialAdapter == null) {
            return;
        }
        int biddingFloor = interstitialAdapter.getBidFloor();
        // A floor of zero or below is not sent, leaving the channel's default.
        if (biddingFloor > 0) {
            bdFullScreenVideoAd.setBidFloor(biddingFloor);
        }

        BidInfo bidInfo = interstitialAdapter.getLastBidInfo();
        if (bidInfo != null) {
            // Sends the adapter's previous bid outcome as custom request extras, only when one is
            // recorded.
            bdFullScreenVideoAd.setRequestParameters(new RequestParameters.Builder()
                    .addCustExt("A", bidInfo.getWinner())
                    .addCustExt("B", bidInfo.getECpm())
                    .addCustExt("C", bidInfo.getBidType())
                    .addCustExt("S", bidInfo.getExposureStatus())
                    .addCustExt("D", bidInfo.getClickStatus())
                    .addCustExt("H", bidInfo.getFailReason())
                    .addCustExt("I", bidInfo.getSecondPrice())
                    .addCustExt("J", bidInfo.getBidTime())
                    .addCustExt("K", bidInfo.getRequestId())
                    .build());
        }

        bdFullScreenVideoAd.load();
    }

    @Override
    public boolean isReady() {
        // Without an adapter this is always false. With channel readiness on, the SDK decides;
        // otherwise the local flag does. For example, with fill type 1 and channel readiness off,
        // this returns true right after onAdLoaded, before the video is cached.
        if (interstitialAdapter != null) {
            if (interstitialAdapter.isUseChannelIsReady()) {
                if (bdFullScreenVideoAd != null) {
                    return bdFullScreenVideoAd.isReady();
                }
            } else {
                return isReady;
            }
        }
        return false;
    }

    @Override
    public Map<String, Object> getMediaExtraOption () {
        return Collections.emptyMap();
    }

    @Override
    public void showAd(Context context, HashMap<String, String> extra, Map<String, Object> extraInfo) {
        // With no ad loaded, a play error with the not-ready code is reported instead of showing.
        if (bdFullScreenVideoAd != null) {
            bdFullScreenVideoAd.show(context);
        } else if (interstitialAdapter != null) {
            interstitialAdapter.callVideoAdPlayError(new WMAdapterError(TBError.ERROR_ADN_NOT_READY.getErrorCode(), TBError.ERROR_ADN_NOT_READY.getMessage()));
        }
    }

    @Override
    public void win(String winnerPrice, LinkedHashMap<String, Object> extraInfo) {
        if (bdFullScreenVideoAd != null) {
            AdapterProxy.win(bdFullScreenVideoAd, winnerPrice, extraInfo);
        }
    }


    @Override
    public void loss(String winnerPrice, String reason, LinkedHashMap<String, Object> extraInfo) {
        if (bdFullScreenVideoAd != null) {
            // Only the reason and extras are passed on; winnerPrice is not used here.
            AdapterProxy.loss(bdFullScreenVideoAd, reason, extraInfo);
        }
    }


    @Override
    public void destroy() {
        if (bdFullScreenVideoAd != null) {
            // Only the reference is dropped; a later showAd finds neither ad nor adapter and does
            // nothing.
            bdFullScreenVideoAd = null;
        }

        interstitialAdapter = null;
    }

    @Override
    public void onAdShow() {
        if (interstitialAdapter == null) {
            return;
        }
        interstitialAdapter.callVideoAdShow();
    }

    @Override
    public void onAdClick() {
        if (interstitialAdapter == null) {
            return;
        }
        interstitialAdapter.callVideoAdClick();
    }

    @Override
    public void onAdClose(float playProgress) {
        if (interstitialAdapter == null) {
            return;
        }
        interstitialAdapter.onInterstitialAdClose();
    }

    @Override
    public void onAdFailed(String message) {
        if (interstitialAdapter == null) {
            return;
        }
        // Works on a copy so the shared error constant is not changed; the SDK's message replaces
        // the default text.
        TBError error = TBError.ERROR_ADN_LOAD.copy();
        error.setInternalCode(145);
        error.setMessage(message);
        interstitialAdapter.callLoadFail(new WMAdapterError(error.getErrorCode(),error.getExtraErrorCode(),error.getMessage()));
    }

    @Override
    public void onVideoDownloadSuccess() {
        // fill type 0: report success only once the video is cached
        if (interstitialAdapter != null && interstitialAdapter.getFillType() == 0) {
            isReady = true;
            interstitialAdapter.callLoadSuccess();
        }
    }

    @Override
    public void onVideoDownloadFailed() {
        if (interstitialAdapter == null) {
            return;
        }
        TBError error = TBError.ERROR_ADN_LOAD.copy();
        error.setInternalCode(145);
        // Same error as a load failure, with the callback name appended to the default message so
        // download failures stay distinguishable.
        error.setMessage(error.getMessage() + ": onVideoDownloadFailed");
        interstitialAdapter.callLoadFail(new WMAdapterError(error.getErrorCode(),error.getExtraErrorCode(),error.getMessage()));
    }

    @Override
    public void playCompletion() {
        if (interstitialAdapter == null) {
            return;
        }
        interstitialAdapter.callVideoAdPlayComplete();
    }

    @Override
    public void onAdSkip(float playProgress) {
        if (interstitialAdapter == null) {
            return;
        }
        interstitialAdapter.callVideoAdSkipped();
    }

    @Override
    public void onAdLoaded() {
        if (interstitialAdapter != null) {
            // bidding type 1: report the channel's price
            if (bdFullScreenVideoAd != null && interstitialAdapter.getBiddingType() == 1) {
                interstitialAdapter.callLoadBiddingSuccess(new BidPrice(bdFullScreenVideoAd.getECPMLevel(), null, bdFullScreenVideoAd.getPECPM()));
            }

            // fill type 1: report success without waiting for the video cache
            if (interstitialAdapter.getFillType() == 1) {
                // Under fill type 1 readiness does not wait for the video download; fill type 0
                // instead waits for onVideoDownloadSuccess.
                isReady = true;
                interstitialAdapter.callLoadSuccess();
            }
        }
    }
}
