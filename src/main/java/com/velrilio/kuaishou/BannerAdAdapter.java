/*
 * Loads a banner through the channel SDK and relays its load, bidding and interaction events to
 * the mediation base class. loadAd builds a scene from serverExtras and hands this object to the
 * SDK as the load listener. onBannerAdLoad then stores the returned ad and asks it for a view,
 * passing this object again as the interaction listener, so click, show, close and show-error
 * callbacks also arrive here. isReady, getBannerView, notifyBiddingResult and getMediaExtraOption
 * read the ad and view stored by that callback, and destroyAd clears them.
 */
package com.velrilio.kuaishou;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsAdVideoPlayConfig;
import com.kwad.sdk.api.KsBannerAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.model.AdExposureFailedReason;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomBannerAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.Map;

public class BannerAdAdapter extends WMCustomBannerAdapter implements KsLoadManager.BannerAdListener, KsBannerAd.BannerAdInteractionListener {
    private static final String TAG = "kuaishou.BannerAdAdapter";

    /**
     * Application context taken in loadAd and later passed to getView when the ad arrives;
     * destroyAd sets it back to null.
     */
    private Context appContext;
    private String placementId;
    /**
     * Set only by onBannerAdLoad, together with bannerView below; if getView throws, the ad is
     * kept but the view stays null, so isReady stays false.
     */
    private KsBannerAd ksBannerAd;
    private View bannerView;

    @Override
    public Object getChannelObject() {
        return ksBannerAd;
    }

    @Override
    public View getBannerView() {
        return bannerView;
    }


    @Override
    public void loadAd(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {

        try {

            appContext = context.getApplicationContext();

            // 获取渠道代码位 ID
            if (serverExtras.get("placementId") instanceof String) {
                placementId = (String) serverExtras.get("placementId");
            }

            // 适配快手 Extra L
            if (!TextUtils.isEmpty(placementId) && (placementId.endsWith("L") || placementId.endsWith("l"))) {
                placementId = placementId.substring(0, placementId.length() - 1);
            }

            LogFactory.getLogger().i(TAG, () -> "loadAd:" + placementId);

            // An empty ID fails with internal code 141 and the SDK is never called.
            if (TextUtils.isEmpty(placementId)) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(141);
                error.setMessage(error.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                return;
            }

            Object playDirection = serverExtras.get("playDirection");

            // Scene orientation is 1 by default and 2 only when playDirection equals the String
            // "1"; an Integer 1 does not match and keeps 1.
            int orientation = 1;

            if (playDirection != null && playDirection.equals("1")) {
                orientation = 2;
            }

            KsScene.Builder builder = new KsScene.Builder(NumberUtils.parseLong(placementId))
                    .screenOrientation(orientation);

            // Only an explicit refusal from the global custom controller changes the scene,
            // setting sensor type -1; with no config or controller the builder default stays.
            WMAdConfig adConfig = WindMillAd.sharedAds().getAdConfig();
            if (adConfig != null && adConfig.getCustomController() != null) {

                WMCustomController controller = adConfig.getCustomController();

                boolean canUseSensor = controller.isCanUseSensor();

                LogFactory.getDebugger().d(TAG, () -> "setSensorStatus: " + controller.isCanUseSensor());

                if (!canUseSensor) {
                    builder.setSensorType(-1);
                }
            }

            // 接入竞价获取 hbResponseStr
            if (getBiddingType() == 0) {
                builder.setBidResponseV2(getHbResponseStr());
            }

            // The result comes back later through onError or onBannerAdLoad on this object.
            KsAdSDK.getLoadManager().loadBannerAd(builder.build(), this);

        } catch (Throwable throwable) {
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(142);
            error.setMessage(error.getMessage() + ": 调用三方 load 方法异常崩溃: " + throwable.getMessage());
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        return ksBannerAd != null && bannerView != null;
    }

    /*
     * 返回竞价 Token
     */
    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        return AdapterProxy.getBiddingToken(context, localExtras, serverExtras);
    }

    /*
     * 接收竞价结果反馈
     *
     * @param result 竞价结果返回
     */
    @Override
    public void notifyBiddingResult(WMBidResult result) {
        // The field is read once so both callbacks below act on the same ad even if destroyAd
        // clears the field meanwhile; before any ad has loaded, nothing is reported.
        KsBannerAd ksBannerAdSnapshot = ksBannerAd;
        if (ksBannerAdSnapshot == null) return;
        AdapterProxy.notifyBiddingResult(result, new AdapterProxy.BidResultCallback() {
            @Override
            public void onWin(long winEcpm, long secECPM) {
                ksBannerAdSnapshot.setBidEcpm(winEcpm, secECPM);
            }

            @Override
            public void onLose(int lossReason, AdExposureFailedReason adExposureFailedReason) {
                ksBannerAdSnapshot.reportAdExposureFailed(lossReason, adExposureFailedReason);
            }
        });
    }

    /**
     * 返回渠道广告的扩展信息（请求 ID）
     */
    @Override
    public Map<String, Object> getMediaExtraOption() {
        // Once an ad is loaded, only the request ID extracted from its media extra info is
        // returned; otherwise the base class default applies.
        if (ksBannerAd != null) {
            return AdapterProxy.getRequestId(ksBannerAd.getMediaExtraInfo());
        }
        return super.getMediaExtraOption();
    }

    @Override
    public void destroyAd() {
        // Base cleanup runs first, then the ad, view and context references are dropped.
        super.destroyAd();
        if (bannerView != null) {
            bannerView = null;
        }
        if (ksBannerAd != null) {
            ksBannerAd = null;
        }
        appContext = null;
    }

    @Override
    public void onError(int code, String msg) {

        LogFactory.getLogger().i(TAG, () -> "onError: " + code + ":" + msg);

        // The SDK's own error code and message pass through unchanged.
        callLoadFail(new WMAdapterError(code, msg));
    }

    @Override
    public void onBannerAdLoad(KsBannerAd ksBannerAd) {

        LogFactory.getLogger().i(TAG, () -> "onBannerAdLoad: " + ksBannerAd);

        // A null ad fails with internal code 143.
        if (ksBannerAd == null) {
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(143);
            error.setMessage(error.getMessage() + ": 加载回调的参数广告对象/列表为空");
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            return;
        }

        this.ksBannerAd = ksBannerAd;
        // A getView failure is only logged: load success is still reported below, but bannerView
        // stays null and isReady returns false.
        try {
            this.bannerView = ksBannerAd.getView(appContext, this, new KsAdVideoPlayConfig.Builder().build());
        } catch (Throwable e) {
            LogFactory.getLogger().i(TAG, () -> "onBannerAdLoad getView error: " + e.getMessage());
        }

        // For bidding type 1 the ad's own eCPM is sent as the bid price before load success, e.g.
        // an eCPM of 350 becomes the price "350".
        if (getBiddingType() == 1) {
            int ecpm = ksBannerAd.getECPM();

            callLoadBiddingSuccess(new BidPrice(String.valueOf(ecpm)));
        }

        callLoadSuccess();
    }


    @Override
    public void onAdClicked() {

        LogFactory.getLogger().i(TAG, () -> "onAdClicked");
        callBannerAdClick();

    }

    @Override
    public void onAdShow() {

        LogFactory.getLogger().i(TAG, () -> "onAdShow");
        callBannerAdShow();
    }

    @Override
    public void onAdClose() {

        LogFactory.getLogger().i(TAG, () -> "onAdClose");
        callBannerAdClosed();
    }

    @Override
    public void onAdShowError(int code, String errorMsg) {

        LogFactory.getLogger().i(TAG, () -> "onAdShowError: " + code + "; " + errorMsg);
        // Show errors carry no internal code; the channel code and message are appended, e.g. ";
        // onAdShowError: 5; timeout".
        TBError error = TBError.ERROR_ADN_SHOW.copy();
        error.setMessage(error.getMessage() + String.format("; onAdShowError: %d; %s", code, errorMsg));
        callBannerAdShowError(new WMAdapterError(error.getErrorCode(), error.getMessage()));
    }
}
