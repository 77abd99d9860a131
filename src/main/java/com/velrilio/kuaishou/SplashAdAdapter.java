/*
 * Adapts the KsAdSDK splash screen ad to the WindMill custom splash adapter contract. loadAd
 * clears the ready flag, builds a KsScene from the slot id, bid response and sensor setting, and
 * starts an asynchronous load with this object as listener. onSplashScreenAdLoad stores the ad,
 * sets the ready flag and reports bid price and success; onError reports failure. showAd takes the
 * ad's view with this object as interaction listener, puts it into the host container and clears
 * the ready flag, so each load can be shown once. Interaction callbacks are forwarded to the
 * matching callSplashAd* events.
 */
package com.velrilio.kuaishou;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.kwad.sdk.api.model.AdExposureFailedReason;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomSplashAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.Map;

public class SplashAdAdapter extends WMCustomSplashAdapter  implements KsLoadManager.SplashScreenAdListener, KsSplashScreenAd.SplashScreenAdInteractionListener {

    private static final String TAG = "kuaishou.SplashAdAdapter";

    /**
     * Ad from the last successful load callback; cleared by destroyAd.
     */
    private KsSplashScreenAd ksSplashScreenAd;

    private String placementId;
    /**
     * Set only by a successful load and cleared at the start of a load and after each show
     * attempt, so isReady is true at most once per loaded ad.
     */
    private boolean isReady;

    @Override
    public Object getChannelObject() {
        return ksSplashScreenAd;
    }

    @Override
    public void loadAd(Context context, Map<String, Object> localExtras, final Map<String, Object> serverExtras) {
        try {
            // Cleared first so an ad from an earlier load is not reported ready while the new load
            // is pending.
            isReady = false;
            // A non-string placementId makes the cast throw; that ends up in the catch below as
            // internal code 142.
            placementId = (String) serverExtras.get("placementId");
            //兼容处理 posid 后缀有字符L的问题
            if (placementId.endsWith("L") || placementId.endsWith("l")) {
                // Same trailing-L trim as the reward adapter, e.g. "6789l" becomes "6789".
                placementId = placementId.substring(0, placementId.length() - 1);
            }
            LogFactory.getLogger().i(TAG, () -> "loadAd:" + placementId);
            if (TextUtils.isEmpty(placementId)) {
                //代码位参数为空判断
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(141);
                tbError.setMessage(tbError.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }

            KsScene.Builder builder = new KsScene.Builder(NumberUtils.parseLong(placementId));

            // For bidding type 0 the stored bid response is handed to the scene.
            if (getBiddingType() == 0) {
                //传入竞价响应
                builder.setBidResponseV2(getHbResponseStr());
            }

            // Sensor type -1 is set only when the host's custom controller forbids sensor use.
            WMAdConfig adConfig = WindMillAd.sharedAds().getAdConfig();
            if (adConfig != null) {
                final WMCustomController customController = adConfig.getCustomController();
                if (customController != null) {
                    boolean isCanUseSensor = customController.isCanUseSensor();
                    LogFactory.getDebugger().d(TAG, () -> "setSensorStatus: " + customController.isCanUseSensor());
                    if (!isCanUseSensor) {
                        builder.setSensorType(-1);
                    }
                }
            }

            KsAdSDK.getLoadManager().loadSplashScreenAd(builder.build(), this);
        } catch (Exception e) {
            TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(142);
            tbError.setMessage(tbError.getMessage() + ": 调用三方 load 方法异常崩溃: " + e.getMessage());
            callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
        }
    }


    @Override
    public boolean isReady() {
        // Needs both the stored ad and the flag, so an ad already shown or still loading reads as
        // not ready.
        return ksSplashScreenAd != null && isReady;
    }


    @Override
    public void notifyBiddingResult(WMBidResult wmBidResult) {
        // A local copy keeps both callbacks on one ad object; without an ad nothing is reported.
        KsSplashScreenAd ksSplashScreenAdSnapshot = this.ksSplashScreenAd;
        if (ksSplashScreenAdSnapshot == null) {
            return;
        }

        AdapterProxy.notifyBiddingResult(wmBidResult, new AdapterProxy.BidResultCallback() {
            @Override
            public void onWin(long winEcpm, long loseEcpm) {
                //通知三方竞胜
                ksSplashScreenAdSnapshot.setBidEcpm(winEcpm, loseEcpm);
            }

            @Override
            public void onLose(int failedStatus, AdExposureFailedReason reason) {
                //上报三方竞败
                ksSplashScreenAdSnapshot.reportAdExposureFailed(failedStatus, reason);
            }
        });
    }

    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        return AdapterProxy.getBiddingToken(context, localExtras, serverExtras);
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        if (ksSplashScreenAd != null) {
            // Before any ad is stored the base class result is returned instead.
            return AdapterProxy.getRequestId(ksSplashScreenAd.getMediaExtraInfo());
        }
        return super.getMediaExtraOption();
    }

    /**
     * Shows the splash by replacing every child of the given container with the ad's view.
     */
    @Override
    public void showAd(final ViewGroup viewGroup, final Map<String, Object> extra) {
        try {
            LogFactory.getLogger().i(TAG, () -> "showAd:" + placementId);


            final KsSplashScreenAd ksSplashScreenAdSnapshot = ksSplashScreenAd;

            if (!isReady() || ksSplashScreenAdSnapshot == null) {
                callSplashAdShowError(new WMAdapterError(TBError.ERROR_ADN_NOT_READY.getErrorCode(), TBError.ERROR_ADN_NOT_READY.getMessage()));
                // The flag is cleared on failure too, so a later show also reports not ready until
                // a new load succeeds.
                isReady = false;
                return;
            }

            // For bidding type 0 the price in extra is set as the win price with a loss price of
            // 0; a parse failure is printed only in debug mode and the show continues.
            if (getBiddingType() == 0) {
                //调用竞胜方法
                try {
                    Object ecpmObj = extra.get("eCpm");
                    if (ecpmObj != null) {
                        ksSplashScreenAdSnapshot.setBidEcpm(NumberUtils.parseLong(ecpmObj), 0L);
                    }
                } catch (Exception e) {
                    if (LogFactory.getLogger().isDebug()){
                        e.printStackTrace();
                    }
                }
            }
            // Passing this as interaction listener routes show, click, skip and end events to the
            // callbacks of this class.
            View view = ksSplashScreenAdSnapshot.getView(viewGroup.getContext(), this);
            viewGroup.removeAllViews();
            // The ad view is sized to fill the container.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            viewGroup.addView(view);
            // Marks the ad as used so it is not shown a second time.
            isReady = false;
        } catch (Exception e) {
            // Show failures are reported with internal code 163, passed as a string.
            TBError tbError = TBError.ERROR_ADN_SHOW.copy();
            tbError.setInternalCode(163);
            tbError.setMessage(tbError.getMessage() + "; 渠道展示崩溃异常");
            tbError.setInternalMsg(e.getMessage());
            callSplashAdShowError(new WMAdapterError(tbError.getErrorCode(), String.valueOf(tbError.getInternalCode()), tbError.getMessage()));
        }
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        if (ksSplashScreenAd != null) {
            //释放广告
            ksSplashScreenAd = null;
        }
    }

    @Override
    public void onError(int code, String msg) {
        LogFactory.getLogger().i(TAG, () -> "onError: " + code + ":" + msg);
        callLoadFail(new WMAdapterError(code, msg));
    }

    @Override
    public void onRequestResult(int adNumber) {
        LogFactory.getLogger().i(TAG, () -> "onRequestResult: " + adNumber);
    }

    @Override
    public void onSplashScreenAdLoad(KsSplashScreenAd ksSplashScreenAd) {
        LogFactory.getLogger().i(TAG, () -> "onSplashScreenAdLoad: " + ksSplashScreenAd);
        if (ksSplashScreenAd == null) {
            TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(143);
            tbError.setMessage(tbError.getMessage() + ": 加载回调的参数广告对象/列表为空");
            callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
            return;
        }
        this.ksSplashScreenAd = ksSplashScreenAd;
        isReady = true;
        if (ksSplashScreenAd != null) {
            if (getBiddingType() == 1) {
                //回调竞价成功
                int cpmPrice = ksSplashScreenAd.getECPM();
                BidPrice bidPrice = new BidPrice(String.valueOf(cpmPrice));
                callLoadBiddingSuccess(bidPrice);
            }
        }
        callLoadSuccess();
    }

    @Override
    public void onAdClicked() {
        LogFactory.getLogger().i(TAG, () -> "onAdClicked");
        callSplashAdClick();
    }

    @Override
    public void onAdShowError(int code, String extra) {
        LogFactory.getLogger().i(TAG, () -> "onAdShowError: " + code + "; " + extra);
        TBError tbError = TBError.ERROR_ADN_SHOW.copy();
        // The SDK's code and text are appended to the show error message, e.g. "; onAdShowError:
        // 3; timeout".
        tbError.setMessage(tbError.getMessage() + String.format("; onAdShowError: %d; %s", code, extra));
        callSplashAdShowError(new WMAdapterError(tbError.getErrorCode(), tbError.getMessage()));
    }

    @Override
    public void onAdShowEnd() {
        LogFactory.getLogger().i(TAG, () -> "onAdShowEnd");
        callSplashAdClosed();
    }

    @Override
    public void onAdShowStart() {
        LogFactory.getLogger().i(TAG, () -> "onAdShowStart");
        callSplashAdShow();
    }

    @Override
    public void onSkippedAd() {
        LogFactory.getLogger().i(TAG, () -> "onSkippedAd");
        callSplashAdSkipped();
    }

    /**
     * The three download-tips dialog callbacks are only logged and raise no mediation event.
     */
    @Override
    public void onDownloadTipsDialogShow() {
        LogFactory.getLogger().i(TAG, () -> "onDownloadTipsDialogShow");
    }

    @Override
    public void onDownloadTipsDialogDismiss() {
        LogFactory.getLogger().i(TAG, () -> "onDownloadTipsDialogDismiss");

    }

    @Override
    public void onDownloadTipsDialogCancel() {
        LogFactory.getLogger().i(TAG, () -> "onDownloadTipsDialogCancel");
    }

}
