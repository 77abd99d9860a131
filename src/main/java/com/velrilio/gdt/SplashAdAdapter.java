/*
 * Adapts the platform's splash ad to the mediation splash contract. loadAd only fetches, and
 * display is deferred to showAd, which renders into a caller-supplied container. Readiness
 * combines the callReady flag with the expiry timestamp, both set in onADLoaded, and compares that
 * timestamp with SystemClock.elapsedRealtime(). The SDK listener callbacks below map dismissal,
 * click and exposure onto mediation callbacks, and onNoAD is reported as a load failure before
 * onADLoaded and as a show error after it.
 */
package com.velrilio.gdt;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.util.AdError;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomSplashAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.Map;

/**
 * Splash custom event interface
 */
public class SplashAdAdapter extends WMCustomSplashAdapter implements SplashADListener {

    private static final String TAG = "gdt.AdapterProxy";

    private SplashAD gdtSplashAd;
    /**
     * Zero until onADLoaded stores the SDK's expiry value; isReady requires it to be positive and
     * still ahead of elapsedRealtime.
     */
    private long expireTimestamp;
    private boolean callReady;
    /**
     * Only ever set to true in loadAd and never reset, so once enabled it stays enabled for later
     * loads on the same adapter.
     */
    private boolean showDownloadDialog;
    private String placementId;

    public SplashAdAdapter() {
    }


    @Override
    public Object getChannelObject() {
        return gdtSplashAd;
    }

    @Override
    public void loadAd(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        try {
            // A non-String value throws ClassCastException, which the outer catch turns into a
            // load failure with internal code 142.
            placementId = (String) serverExtras.get("placementId");
            // Reset so that an onNoAD before the new onADLoaded is reported through callLoadFail.
            callReady = false;
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId);

            if (TextUtils.isEmpty(placementId)) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(141);
                error.setMessage(error.getMessage() + ": 传入的渠道代码位等参数为空");
                this.callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                return;
            }
            Object showDownloadDialogParam = serverExtras.get("showDownloadDialog");
            if (showDownloadDialogParam != null && showDownloadDialogParam.equals("1")) {
                showDownloadDialog = true;
            }

            // Bidding type 0 passes the header-bidding response string to the constructor; every
            // other type uses the plain constructor.
            if (getBiddingType() == 0) {
                gdtSplashAd = new SplashAD(context, placementId, this, 0, getHbResponseStr());
            } else {
                gdtSplashAd = new SplashAD(context, placementId, this, 0);
            }
            LoadAdParams loadAdParams = GdtUtil.getLoadAdParams(this.getClass(), serverExtras);
            if (loadAdParams != null) {
                gdtSplashAd.setLoadAdParams(loadAdParams);
            }
            // Only fetches; nothing is displayed until showAd calls showAd(container) on this same
            // object.
            gdtSplashAd.fetchAdOnly();
            // Cleared so that isReady stays false until onADLoaded supplies a fresh expiry.
            expireTimestamp = 0;
        } catch (Throwable throwable) {
            if (LogFactory.getLogger().isDebug()) {
                throwable.printStackTrace();
            }
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(142);
            error.setMessage(error.getMessage() + ": 调用三方 load 方法异常崩溃: " + throwable.getMessage());
            this.callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        // Example: an expiry of 60000 makes the ad ready while elapsedRealtime is 59999 and not
        // ready from 60000 on, provided the load flag is set and the SDK still reports it valid.
        return expireTimestamp > 0 && SystemClock.elapsedRealtime() < expireTimestamp
                && callReady && gdtSplashAd != null && gdtSplashAd.isValid();
    }

    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        return AdapterProxy.getBiddingToken(context, localExtra, serverExtra);
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        if (gdtSplashAd != null) {
            Map<String, Object> extraInfo = gdtSplashAd.getExtraInfo();
            return AdapterProxy.getRequestId(extraInfo);
        }
        return super.getMediaExtraOption();
    }

    @Override
    public void notifyBiddingResult(final WMBidResult bidResult) {
        LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + bidResult.isWin + ":" + bidResult.winEcpm);
        AdapterProxy.notifyBiddingResult(bidResult, gdtSplashAd, this);
    }

    @Override
    public void showAd(final ViewGroup container, Map<String, Object> serverExtras) {
        try {
            LogFactory.getLogger().i(TAG, () -> "showAd: " + placementId);
            if (gdtSplashAd == null || !isReady()) {
                this.callSplashAdShowError(new WMAdapterError(TBError.ERROR_ADN_NOT_READY.getErrorCode(), TBError.ERROR_ADN_NOT_READY.getMessage()));
                return;
            }
            // Existing children are removed so the splash is the container's only content.
            container.removeAllViews();
            int biddingType = getBiddingType();
            // For bidding types 0 and 1 the server eCpm is parsed and passed to the SDK. A parse
            // failure is swallowed so that showing still goes ahead.
            if (biddingType == 0 || biddingType == 1) {
                try {
                    Object eCpmParam = serverExtras.get("eCpm");
                    if (eCpmParam != null) {
                        int price = NumberUtils.parseInt(eCpmParam);
                        gdtSplashAd.setBidECPM(price);
                    }
                } catch (Exception e) {
                    if (LogFactory.getLogger().isDebug()) {
                        e.printStackTrace();
                    }
                }
            }

            gdtSplashAd.showAd(container);
        } catch (Exception e) {
            TBError error = TBError.ERROR_ADN_SHOW.copy();
            error.setInternalCode(163);
            error.setMessage(error.getMessage() + "; 渠道展示崩溃异常");
            error.setInternalMsg(e.getMessage());
            this.callSplashAdShowError(new WMAdapterError(error.getErrorCode(), String.valueOf(error.getInternalCode()), error.getMessage()));
        }
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        // The download-confirm listener is detached before the reference is dropped, after which
        // getChannelObject returns null and isReady is false.
        if (gdtSplashAd != null) {
            gdtSplashAd.setDownloadConfirmListener(null);
            gdtSplashAd = null;
        }
        callReady = false;
    }

    //==============================SplashADListener===================================//

    @Override
    public void onADDismissed() {
        LogFactory.getLogger().i(TAG, () -> "onADDismissed");
        this.callSplashAdClosed();
    }

    @Override
    public void onNoAD(AdError adError) {
        LogFactory.getLogger().i(TAG, () -> "onNoAD: " + (adError == null ? "null" : adError));
        // After onADLoaded a no-ad callback is a show error, with the SDK code and message
        // appended when present.
        if (callReady) {
            TBError error = TBError.ERROR_ADN_SHOW.copy();
            error.setMessage(error.getMessage() + (adError == null ?
                    "; onNoAD" :
                    String.format("; onNoAD: %d; %s", adError.getErrorCode(), adError.getErrorMsg()))
            );
            this.callSplashAdShowError(new WMAdapterError(error.getErrorCode(), adError == null ? "" : AdapterProxy.getDetailCode(adError.getErrorMsg()), error.getMessage()));
        } else {
            // Before onADLoaded it is a load failure carrying the SDK code, a detail code derived
            // from the message, and the message itself.
            this.callLoadFail(new WMAdapterError(adError.getErrorCode(), AdapterProxy.getDetailCode(adError.getErrorMsg()), adError.getErrorMsg()));
        }
    }

    @Override
    public void onADPresent() {
        LogFactory.getLogger().i(TAG, () -> "onADPresent");
    }

    @Override
    public void onADClicked() {
        LogFactory.getLogger().i(TAG, () -> "onADClicked");
        this.callSplashAdClick();
    }

    @Override
    public void onADTick(long millisUntilFinished) {
        LogFactory.getLogger().i(TAG, () -> "onADTick");

    }

    @Override
    public void onADExposure() {
        LogFactory.getLogger().i(TAG, () -> "onADExposure");
        // The mediation show callback is tied to exposure; onADPresent only logs.
        this.callSplashAdShow();
    }

    @Override
    public void onADLoaded(long expireTimestamp) {
        LogFactory.getLogger().i(TAG, () -> "onADExposure");
        // Stores the SDK's expiry and marks the load done, both of which isReady requires.
        this.expireTimestamp = expireTimestamp;
        callReady = true;
        if (gdtSplashAd != null && showDownloadDialog) {
            gdtSplashAd.setDownloadConfirmListener(AdapterProxy.DOWNLOAD_CONFIRM_LISTENER);
        }
        // For bidding type 1 the SDK's eCPM is reported as the bid price before load success.
        if (gdtSplashAd != null && getBiddingType() == 1) {
            int ecpm = gdtSplashAd.getECPM();
            this.callLoadBiddingSuccess(new BidPrice(String.valueOf(ecpm)));
        }

        this.callLoadSuccess();
    }
}
