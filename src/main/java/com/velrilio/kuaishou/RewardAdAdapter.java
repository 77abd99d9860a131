/*
 * Adapts the KsAdSDK rewarded-video ad to the WindMill custom reward adapter contract. loadAd
 * builds a KsScene from the server slot id, the bid response and the sensor setting, and passes
 * this object as the load listener. The SDK answers through onError, onRewardVideoResult and
 * onRewardVideoAdLoad, which store the returned ad in the shared field and report a bid price,
 * success or failure. showAd then plays that stored ad with this object as interaction listener,
 * whose callbacks are forwarded to the matching callVideoAd* events. Bidding notifications and
 * media extras read the same stored ad.
 */
package com.velrilio.kuaishou;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.czhj.sdk.common.json.JSONSerializer;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsVideoPlayConfig;
import com.kwad.sdk.api.model.AdExposureFailedReason;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomRewardAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RewardAdAdapter extends WMCustomRewardAdapter implements KsLoadManager.RewardVideoAdListener, KsRewardVideoAd.RewardAdInteractionListener {

    private static final String TAG = "kuaishou.RewardAdAdapter";
    /**
     * Ad from the latest result callback; null until a load returns one. isReady, showAd,
     * notifyBiddingResult and getMediaExtraOption all depend on it.
     */
    private KsRewardVideoAd ksRewardVideoAd;
    /**
     * Slot id after the trailing L has been removed; kept after loading only for the showAd log
     * line.
     */
    private String placementId;

    @Override
    public Object getChannelObject() {
        return ksRewardVideoAd;
    }

    /**
     * Never returns a result: either it reports a failure at once or it starts an asynchronous SDK
     * load whose outcome arrives through the listener callbacks below.
     */
    @Override
    public void loadAd(final Context context, Map<String, Object> localExtra, final Map<String, Object> serverExtra) {

        try {
            Object objPlacementId = serverExtra.get("placementId");
            if (objPlacementId instanceof String) {
                placementId = (String) objPlacementId;
            }
            //兼容处理 posid 后缀有字符L的问题
            if (placementId.endsWith("L") || placementId.endsWith("l")) {
                // Drops one trailing L or l so the id parses as a number, e.g. "12345L" becomes
                // "12345"; an empty string is left unchanged and fails the check below.
                placementId = placementId.substring(0, placementId.length() - 1);
            }
            LogFactory.getLogger().i(TAG, () -> "loadAd:" + placementId);
            // An empty id reports internal code 141 and returns before any SDK call.
            if (TextUtils.isEmpty(placementId)) {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(141);
                tbError.setMessage(tbError.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }
            KsScene.Builder builder = new KsScene.Builder(NumberUtils.parseLong(placementId));

            // Passes the user id, plus localExtra serialized as JSON when present, as reward
            // callback data; a failure here is printed only in debug mode and the load goes on
            // without it.
            try {
                Map<String, String> rewardData = new HashMap<>();
                rewardData.put("thirdUserId", getUserId());
                if (localExtra != null) {
                    rewardData.put("extraData", JSONSerializer.Serialize(localExtra));
                }
                builder.rewardCallbackExtraData(rewardData);
            } catch (Exception e) {
                if (LogFactory.getLogger().isDebug()) {
                    e.printStackTrace();
                }
            }

            // For bidding type 0 the stored bid response string is handed to the scene.
            if (getBiddingType() == 0) {
                //传入竞价响应
                builder.setBidResponseV2(getHbResponseStr());
            }

            // When the host's custom controller forbids sensor use, the scene gets sensor type -1;
            // with no config or controller the builder keeps its default.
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
            KsAdSDK.getLoadManager().loadRewardVideoAd(builder.build(), this);
        } catch (Throwable e) {
            TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(142);
            tbError.setMessage(tbError.getMessage() + ": 调用三方 load 方法异常崩溃: " + e.getMessage());
            callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        // Requires both a stored ad and the SDK's own isAdEnable check.
        return ksRewardVideoAd != null && ksRewardVideoAd.isAdEnable();
    }

    @Override
    public void notifyBiddingResult(WMBidResult wmBidResult) {
        // Reads the field once so the callbacks below keep using the same ad object; with no ad,
        // nothing is reported.
        KsRewardVideoAd ksRewardVideoAdSnapshot = ksRewardVideoAd;
        if (ksRewardVideoAdSnapshot == null) {
            return;
        }
        // AdapterProxy decides from the bid result whether to call onWin with the win and loss
        // prices or onLose with a failure status and reason.
        AdapterProxy.notifyBiddingResult(wmBidResult, new AdapterProxy.BidResultCallback() {
            @Override
            public void onWin(long winEcpm, long loseEcpm) {
                ksRewardVideoAdSnapshot.setBidEcpm(winEcpm, loseEcpm);
            }

            @Override
            public void onLose(int failedStatus, AdExposureFailedReason reason) {
                ksRewardVideoAdSnapshot.reportAdExposureFailed(failedStatus, reason);
            }
        });
    }


    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        return AdapterProxy.getBiddingToken(context, localExtra, serverExtra);
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        if (ksRewardVideoAd != null) {
            // Returns the request id AdapterProxy extracts from the SDK's media extra info; before
            // any ad is stored the base class result is used.
            return AdapterProxy.getRequestId(ksRewardVideoAd.getMediaExtraInfo());
        }
        return super.getMediaExtraOption();
    }

    /**
     * Plays the stored ad full screen; options come from adExtra, and when adExtra is null the
     * play config keeps its defaults.
     */
    @Override
    public void showAd(final Activity activity, HashMap<String, String> extra, final Map<String, Object> adExtra) {

        try {
            LogFactory.getLogger().i(TAG, () -> "showAd:" + placementId);
            // A local copy keeps the ready check and the later calls on the same ad even if a
            // result callback replaces the field.
            final KsRewardVideoAd ksRewardVideoAdSnapshot = ksRewardVideoAd;


            if (!isReady() || ksRewardVideoAdSnapshot == null) {
                callVideoAdPlayError(new WMAdapterError(TBError.ERROR_ADN_NOT_READY.getErrorCode(), TBError.ERROR_ADN_NOT_READY.getMessage()));
                return;
            }

            // Must be set before showing so that playback, click and reward events reach the
            // callbacks of this class.
            ksRewardVideoAdSnapshot.setRewardAdInteractionListener(this);

            KsVideoPlayConfig.Builder builder = new KsVideoPlayConfig.Builder();

            if (adExtra != null) {
                Object playDirection = adExtra.get("playDirection");
                if (playDirection != null) {
                    // Only the string "1" selects landscape; any other value or type leaves the
                    // default orientation.
                    if (playDirection.equals("1")) {
                        builder.showLandscape(true);
                    }
                }

                Object autoPlayMuted = adExtra.get("autoPlayMuted");
                if (autoPlayMuted != null) {
                    // Sound is enabled only for the string "0": "0" gives sound on, "1" or an
                    // absent key gives muted playback.
                    builder.videoSoundEnable(autoPlayMuted.equals("0"));
                } else {
                    builder.videoSoundEnable(false);
                }
                try {
                    // For bidding type 0 the winning price from adExtra is set on the ad with a
                    // loss price of 0; a parse failure is ignored and the show continues.
                    if (getBiddingType() == 0) {
                        Object ecpmObj = adExtra.get("eCpm");
                        if (ecpmObj != null) {
                            ksRewardVideoAdSnapshot.setBidEcpm(NumberUtils.parseLong(ecpmObj), 0L);
                        }
                    }
                } catch (Exception e) {
                }

            }
            ksRewardVideoAdSnapshot.showRewardVideoAd(activity, builder.build());

        } catch (Throwable e) {
            TBError tbError = TBError.ERROR_ADN_SHOW.copy();
            tbError.setInternalCode(163);
            tbError.setMessage(tbError.getMessage() + "; 渠道展示崩溃异常");
            tbError.setInternalMsg(e.getMessage());
            callVideoAdPlayError(new WMAdapterError(tbError.getErrorCode(), String.valueOf(tbError.getInternalCode()), tbError.getMessage()));
        }
    }


    /**
     * Load failures from the SDK are forwarded with the SDK's code and message unchanged.
     */
    @Override
    public void onError(int code, String msg) {
        LogFactory.getLogger().i(TAG, () -> "onError: " + code + ":" + msg);
        callLoadFail(new WMAdapterError(code, msg));
    }

    /**
     * Stores the first ad of the list and, for bidding type 1, reports its ECPM as the bid price,
     * e.g. an ECPM of 350 becomes BidPrice "350". It never reports load success; that is left to
     * onRewardVideoAdLoad.
     */
    @Override
    public void onRewardVideoResult(List<KsRewardVideoAd> list) {
        LogFactory.getLogger().i(TAG, () -> "onRewardVideoResult: " + (list == null ? "null" : list.size()));
        // An empty list drops the ad of an earlier load, so its price is not bid again.
        if (list != null && !list.isEmpty()) {
            ksRewardVideoAd = list.get(0);
        } else {
            ksRewardVideoAd = null;
        }
        if (ksRewardVideoAd != null) {
            if (getBiddingType() == 1) {
                //回调竞价成功
                int cpmPrice = ksRewardVideoAd.getECPM();
                BidPrice bidPrice = new BidPrice(String.valueOf(cpmPrice));
                callLoadBiddingSuccess(bidPrice);
            }
        }
    }


    /**
     * Stores the first ad again and reports load success; a null or empty list reports internal
     * code 143.
     */
    @Override
    public void onRewardVideoAdLoad(List<KsRewardVideoAd> list) {
        LogFactory.getLogger().i(TAG, () -> "onRewardVideoResult: " + (list == null ? "null" : list.size()));
        if (list != null && !list.isEmpty()) {
            ksRewardVideoAd = list.get(0);
            callLoadSuccess();
        } else {
            TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(143);
            tbError.setMessage(tbError.getMessage() + ": 加载回调的参数广告对象/列表为空");
            callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
        }
    }

    @Override
    public void onAdClicked() {
        LogFactory.getLogger().i(TAG, () -> "onAdClicked");
        callVideoAdClick();
    }

    @Override
    public void onPageDismiss() {
        LogFactory.getLogger().i(TAG, () -> "onPageDismiss");
        callVideoAdClosed();
    }

    @Override
    public void onVideoPlayError(int code, int extra) {
        LogFactory.getLogger().i(TAG, () -> "onVideoPlayError: " + code + "; " + extra);
        TBError tbError = TBError.ERROR_ADN_SHOW.copy();
        // The SDK's two integer codes are appended to the show error message, e.g. ";
        // onVideoPlayError: 1; 2".
        tbError.setMessage(tbError.getMessage() + String.format("; onVideoPlayError: %d; %d", code, extra));
        callVideoAdPlayError(new WMAdapterError(tbError.getErrorCode(), tbError.getMessage()));
    }

    @Override
    public void onVideoPlayEnd() {
        LogFactory.getLogger().i(TAG, () -> "onVideoPlayEnd");
        callVideoAdPlayComplete();
    }

    /**
     * The play duration is only logged; the mediation layer gets a plain skipped event.
     */
    @Override
    public void onVideoSkipToEnd(long playDuration) {
        LogFactory.getLogger().i(TAG, () -> "onVideoSkipToEnd: " + playDuration);
        callVideoAdSkipped();
    }

    @Override
    public void onVideoPlayStart() {
        LogFactory.getLogger().i(TAG, () -> "onVideoPlayStart");
        callVideoAdShow();
    }

    @Override
    public void onRewardVerify() {
        LogFactory.getLogger().i(TAG, () -> "onRewardVerify");
        callVideoAdReward(true);
    }

    @Override
    public void onRewardVerify(Map<String, Object> map) {
        LogFactory.getLogger().i(TAG, () -> "onRewardVerify: " + (map == null ? "null" : map));
        if (map != null) {
            callVideoAdRewardWithData(true, map);
        } else {
            callVideoAdReward(true);
        }
    }

    @Override
    public void onRewardStepVerify(int taskType, int currentTaskStatus) {
        LogFactory.getLogger().i(TAG, () -> "onRewardStepVerify: " + taskType + ":" + currentTaskStatus);
    }

    @Override
    public void onExtraRewardVerify(int extraRewardType) {
        LogFactory.getLogger().i(TAG, () -> "onRewardStepVerify: " + extraRewardType);
    }
}
