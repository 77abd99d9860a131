/*
 * Connects the mediation layer's custom reward adapter to the TTAdSdk reward-video API. loadAd
 * builds an AdSlot from serverExtra and customInfo and requests a reward video with this object as
 * the load listener. The SDK's load, cache, show, click, reward, skip and close callbacks are
 * forwarded as callLoadSuccess, callLoadFail and callVideoAd* notifications. The loaded ad in
 * ttRewardVideoAd is shared by isReady, showAd, bidding notification and destroyAd, which detaches
 * its listeners and clears it. The isShown and callClosed flags let the close notification fire at
 * most once per showAd, whether it comes from onAdClose, from the last tracked proxy activity
 * being destroyed, or from destroyAd.
 */
package com.velrilio.csj;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bytedance.pangle.activity.GenerateProxyActivity;
import com.bytedance.pangle.activity.GenerateProxyAppCompatActivity;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.czhj.sdk.common.json.JSONSerializer;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomRewardAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RewardAdAdapter extends WMCustomRewardAdapter implements TTAdNative.RewardVideoAdListener, TTRewardVideoAd.RewardAdInteractionListener {
    private final String ttNamePrefix = "com.bytedance";
    /**
     * Set only by onRewardVideoAdLoad and cleared by destroyAd, so it is null before a successful
     * load and after teardown; every reader copies it into a local before use.
     */
    private TTRewardVideoAd ttRewardVideoAd;
    private String placementId;

    private static final String TAG = "csj.RewardAdAdapter";
    /**
     * Set only in showAd, from the "auto_close_callback" entry of localExtra being exactly "1"; it
     * gates proxy-activity tracking and the synthetic close in onDestroy and destroyAd.
     */
    private boolean enableAutoClose;
    /**
     * Weak references to the proxy activities created while an ad is shown, so tracking them never
     * keeps a destroyed activity alive; showAd empties it, and removing the last entry in
     * onDestroy reports the close.
     */
    private final ArrayList<WeakReference<Activity>> activityRefArray = new ArrayList<>();
    /**
     * True from showAd until a close is reported; the activity hooks and close paths only act
     * while it is set.
     */
    private boolean isShown;
    /**
     * Guards against reporting a close twice for one show; showAd resets it to false and each
     * close path sets it to true before calling callVideoAdClosed.
     */
    private boolean callClosed;

    @Override
    public Object getChannelObject() {
        return ttRewardVideoAd;
    }

    @Override
    public void loadAd(Context context, Map<String, Object> customInfo, Map<String, Object> serverExtra) {
        try {
            // A non-String value or a null serverExtra throws here and ends up in the outer catch
            // as a load failure with internal code 142.
            placementId = (String) serverExtra.get("placementId");
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId);

            // A null or empty placement fails fast with internal code 141 without touching the
            // SDK.
            if (TextUtils.isEmpty(placementId)) {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(141);
                tbError.setMessage(tbError.getMessage() + ": 传入的渠道代码位等参数为空");
                WMAdapterError adapterError = new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage());
                callLoadFail(adapterError);
                return;
            }

            TTAdManager ttAdManager = TTAdSdk.getAdManager();
            TTAdNative ttAdNative = ttAdManager.createAdNative(context);

            AdSlot.Builder builder = new AdSlot.Builder()
                    .setCodeId(placementId)
                    .setSupportDeepLink(true)
                    .setUserID(getUserId());

            // The customInfo JSON goes to the slot as media extra and, when the SDK supports it,
            // also into a mediation slot under the "pangle" key.
            if (customInfo != null) {
                // 加载请求的 customInfo 数据
                String customInfoSerialize = JSONSerializer.Serialize(customInfo);
                builder.setMediaExtra(customInfoSerialize);
                // 通过反射设置 MediationAdSlot，SDK 不支持时忽略
                try {
                    // Reflection keeps this working on SDK builds without MediationAdSlot: a
                    // missing class or method lands in the inner catch, is logged, and the load
                    // continues without the mediation slot.
                    Class mediationSlotBuilderClass = Class.forName("com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot$Builder");
                    Method setExtraObject = mediationSlotBuilderClass.getMethod("setExtraObject", String.class, Object.class);
                    Object mediationSlotBuilder = setExtraObject.invoke(mediationSlotBuilderClass.newInstance(), "pangle", customInfoSerialize);
                    Method build = mediationSlotBuilderClass.getMethod("build");
                    Object mediationSlot = build.invoke(mediationSlotBuilder);
                    Class mediationSlotClass = Class.forName("com.bytedance.sdk.openadsdk.mediation.ad.IMediationAdSlot");
                    Method setMediationAdSlot = builder.getClass().getMethod("setMediationAdSlot", mediationSlotClass);
                    setMediationAdSlot.invoke(builder, mediationSlot);
                } catch (Throwable ignored) {
                    LogFactory.getLogger().e(TAG, () -> "not support setMediationAdSlot method");
                }
            }
            Object templateTypeObj = serverExtra.get("templateType");
            // When templateType is absent, empty or the string "0", an express view size of 500 by
            // 500 is requested; any other value leaves the size unset.
            if (templateTypeObj == null || templateTypeObj.equals("") || templateTypeObj.equals("0")) {
                builder.setExpressViewAcceptedSize(500, 500);
            }

            LogFactory.getLogger().i(TAG, () -> "load Server getBiddingType " + getBiddingType());
            // For bidding type 0 the stored header-bidding response from getHbResponseStr is
            // attached to the slot before it is built.
            if (getBiddingType() == 0) {
                LogFactory.getLogger().i(TAG, () -> "load Server bidding " + getHbResponseStr());
                builder.withBid(getHbResponseStr());
            }
            AdSlot adSlot = builder.build();
            // The load is asynchronous: the outcome arrives later through onError, or
            // onRewardVideoAdLoad followed by onRewardVideoCached on this same object.
            ttAdNative.loadRewardVideoAd(adSlot, this);
        } catch (Throwable e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
            // Any throwable while building or submitting the request becomes a load failure with
            // internal code 142 and the exception message appended.
            TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(142);
            tbError.setMessage(tbError.getMessage() + ": 调用三方 load 方法异常崩溃: " + e.getMessage());
            WMAdapterError adapterError = new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage());
            callLoadFail(adapterError);
        }


    }

    @Override
    public boolean isReady() {
        return ttRewardVideoAd != null && SystemClock.elapsedRealtime() < ttRewardVideoAd.getExpirationTimestamp();
    }

    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> customInfo, Map<String, Object> serverExtra) {
        return AdapterProxy.getBiddingToken(context, customInfo, serverExtra);
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        // Reading the field once means the null check and the call see the same object even if
        // destroyAd clears the field in between.
        TTRewardVideoAd ad = ttRewardVideoAd;
        if (ad != null) {
            return AdapterProxy.getRequestId(ad.getMediaExtraInfo());
        }
        return super.getMediaExtraOption();
    }

    @Override
    public void notifyBiddingResult(WMBidResult bidResult) {
        LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + bidResult.isWin + ":" + bidResult.winEcpm);
        try {
            // AdapterProxy turns the bid result into a win or loss callback; each one forwards the
            // price to the held ad and does nothing once the ad has been destroyed. Errors are
            // swallowed and printed only in debug mode.
            AdapterProxy.notifyBiddingResult(bidResult, new BidResultCallback() {
                @Override
                public void win(Double price) {
                    TTRewardVideoAd ad = ttRewardVideoAd;
                    if (ad == null) return;
                    ad.win(price);
                }

                @Override
                public void loss(Double price, String lossReason, String winBidder) {
                    TTRewardVideoAd ad = ttRewardVideoAd;
                    if (ad == null) return;
                    ad.loss(price, lossReason, winBidder);
                }
            });
        } catch (Throwable e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showAd(Activity activity, HashMap<String, String> customInfo, Map<String, Object> localExtra) {
        try {
            LogFactory.getLogger().i(TAG, () -> "showAd: " + placementId);
            TTRewardVideoAd ad = ttRewardVideoAd;
            // A missing or expired ad is reported through callVideoAdPlayError with
            // ERROR_ADN_NOT_READY instead of attempting a show.
            if (isReady() && ad != null) {
                // The flag is only updated when the key is present, so without it the value from
                // an earlier show stays in effect.
                if (localExtra.containsKey("auto_close_callback")) {
                    enableAutoClose = "1".equals(localExtra.get("auto_close_callback"));
                }
                // For bidding type 1 the eCpm string is parsed and set as the ad price, e.g.
                // "12.5" becomes setPrice(12.5); a non-numeric string or a non-String value throws
                // and is reported as a show error with code 163.
                if (getBiddingType() == 1) {
                    Object eCpm = localExtra.get("eCpm");
                    if (eCpm != null) {
                        ad.setPrice(Double.parseDouble((String) eCpm));
                    }
                }
                // Flags are reset and old activity references dropped before showing, so this show
                // can report exactly one close and proxy activities from an earlier show cannot
                // trigger it.
                isShown = true;
                callClosed = false;
                activityRefArray.clear();
                ad.showRewardVideoAd(activity);
                return;
            }
            TBError tbError = TBError.ERROR_ADN_NOT_READY.copy();
            WMAdapterError adapterError = new WMAdapterError(tbError.getErrorCode(), tbError.getMessage());
            callVideoAdPlayError(adapterError);
        } catch (Throwable e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
            // A crash during show is reported with internal code 163, whose string form is passed
            // as the extra error code.
            TBError tbError = TBError.ERROR_ADN_SHOW.copy();
            tbError.setInternalCode(163);
            tbError.setMessage(tbError.getMessage() + "; 渠道展示崩溃异常");
            tbError.setInternalMsg(e.getMessage());
            WMAdapterError adapterError = new WMAdapterError(tbError.getErrorCode(), String.valueOf(tbError.getInternalCode()), tbError.getMessage());
            callVideoAdPlayError(adapterError);
        }
    }

    @Override
    public void destroyAd() {
        // With auto close enabled and no close yet reported for the current show, the close is
        // reported here so the caller still receives it before teardown.
        if (enableAutoClose && isShown && !callClosed) {
            isShown = false;
            callClosed = true;
            callVideoAdClosed();
        }
        super.destroyAd();
        TTRewardVideoAd ad = ttRewardVideoAd;
        if (ad != null) {
            // Detaching the listeners stops later SDK callbacks from reaching this adapter after
            // destroy.
            ad.setRewardAdInteractionListener(null);
            ad.setDownloadListener(null);
            try {
                // The play-again listener is cleared by reflection because the method may not
                // exist; NoSuchMethodException is swallowed like any other error.
                Method method = ad.getClass().getMethod("setRewardPlayAgainInteractionListener", TTRewardVideoAd.RewardAdInteractionListener.class);
                if (method != null) {
                    method.invoke(ad, new Object[]{null});
                }
            } catch (Throwable e) {
                if (LogFactory.getLogger().isDebug()) {
                    e.printStackTrace();
                }
            }
            try {
                ad.getMediationManager().destroy();
            } catch (Throwable e) {
                if (LogFactory.getLogger().isDebug()) {
                    e.printStackTrace();
                }
            } finally {
                // The finally block clears the field even if the mediation destroy throws, so
                // isReady returns false afterwards.
                ttRewardVideoAd = null;
            }
        }
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        try {
            // Only proxy activity types created while an auto-close show is in progress are
            // tracked.
            if (enableAutoClose && isShown && (activity instanceof GenerateProxyActivity || activity instanceof GenerateProxyAppCompatActivity)) {
                LogFactory.getLogger().i(TAG, () -> "onCreate: " + activity);
                activityRefArray.add(new WeakReference<>(activity));
            }
        } catch (Throwable throwable) {
            if (LogFactory.getLogger().isDebug()) {
                throwable.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        try {
            if (enableAutoClose && (activity instanceof GenerateProxyActivity || activity instanceof GenerateProxyAppCompatActivity)) {
                Iterator<WeakReference<Activity>> iterator = activityRefArray.iterator();
                while (iterator.hasNext()) {
                    Activity trackedActivity = iterator.next().get();
                    // Only the first reference matching the destroyed activity is removed;
                    // references whose activity was already collected yield null and never match.
                    if (activity.equals(trackedActivity)) {
                        LogFactory.getLogger().i(TAG, () -> " onDestroy: remove " + activity);
                        iterator.remove();
                        break;
                    }
                }
                // If no proxy activity was tracked at all, destroying any proxy activity during an
                // auto-close show also reports the close here, since the list is already empty.
                if (activityRefArray.isEmpty() && isShown && !callClosed) {
                    isShown = false;
                    callClosed = true;
                    callVideoAdClosed();
                }
            }
        } catch (Throwable throwable) {
            if (LogFactory.getLogger().isDebug()) {
                throwable.printStackTrace();
            }
        }
        // The superclass hook runs after the local handling, even when that handling threw.
        super.onDestroy(activity);
    }

    /* 穿山甲广告回调 start------- */

    @Override
    public void onError(int code, String message) {
        LogFactory.getLogger().i(TAG, () -> "onError " + code + ":" + message);
        // SDK load errors are passed through with the SDK's own code, and AdapterProxy derives the
        // second error field from the message.
        callLoadFail(new WMAdapterError(code, AdapterProxy.getReason(message), message));
    }

    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
        LogFactory.getLogger().i(TAG, () -> "onRewardVideoAdLoad");
        // A null ad from the SDK is treated as a load failure with internal code 143.
        if (ad == null) {
            TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(143);
            tbError.setMessage(tbError.getMessage() + ": 加载回调的参数广告对象/列表为空");
            WMAdapterError adapterError = new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage());
            callLoadFail(adapterError);
            return;
        }
        ttRewardVideoAd = ad;
        // This adapter is the interaction listener for the first play; the anonymous listener
        // below handles a play-again session.
        ad.setRewardAdInteractionListener(this);
        // Mirrors the main listener, forwarding show, click, completion, error, reward and skip,
        // except onAdClose, which only logs, so a play-again close reports nothing by itself.
        final TTRewardVideoAd.RewardAdInteractionListener rewardAdInteractionListener = new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                LogFactory.getLogger().i(TAG, () -> "---playAgain onAdShow");
                callVideoAdShow();
            }

            @Override
            public void onAdVideoBarClick() {
                LogFactory.getLogger().i(TAG, () -> "---playAgain onAdVideoBarClick");
                callVideoAdClick();
            }

            @Override
            public void onAdClose() {
                LogFactory.getLogger().i(TAG, () -> "----playAgain onAdClose");
            }

            @Override
            public void onVideoComplete() {
                LogFactory.getLogger().i(TAG, () -> "---playAgain onVideoComplete");
                callVideoAdPlayComplete();
            }

            @Override
            public void onVideoError() {
                LogFactory.getLogger().i(TAG, () -> "----playAgain onVideoError");
                LogFactory.getLogger().i(TAG, () -> "----playAgain onVideoError");
                TBError tbError = TBError.ERROR_ADN_SHOW.copy();
                tbError.setMessage(tbError.getMessage() + "; 渠道展示崩溃异常");
                WMAdapterError adapterError = new WMAdapterError(tbError.getErrorCode(), tbError.getMessage());
                callVideoAdPlayError(adapterError);

            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
                LogFactory.getLogger().i(TAG, () -> " playAgain onRewardVerify:" + rewardVerify + ":" + code + ":" + msg);
            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                LogFactory.getLogger().i(TAG, () -> "---playAgain onRewardArrived:" + isRewardValid);

                // Bundle entries are copied with null values skipped; if reading throws partway,
                // the reward is still reported with whatever was copied.
                Map<String, Object> map = new HashMap<>();
                if (extraInfo != null) {
                    try {
                        for (String key : extraInfo.keySet()) {
                            Object value = extraInfo.get(key);
                            if (value != null) {
                                map.put(key, value);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
                callVideoAdRewardWithData(isRewardValid, map);
            }

            @Override
            public void onSkippedVideo() {
                LogFactory.getLogger().i(TAG, () -> "---playAgain onSkippedVideo");
                callVideoAdSkipped();
            }
        };
        try {
            // Older SDK builds lack this method; the exception is caught and logged as a warning
            // and the ad still works without play-again callbacks.
            Method method = ad.getClass().getMethod("setRewardPlayAgainInteractionListener", TTRewardVideoAd.RewardAdInteractionListener.class);
            if (method != null) {
                method.invoke(ad, rewardAdInteractionListener);
                LogFactory.getLogger().i(TAG, () -> "----setRewardPlayAgainInteractionListener called via reflection");
            }
        } catch (Exception ex) {
            LogFactory.getLogger().w(TAG, () -> "----setRewardPlayAgainInteractionListener not supported in this SDKVersion");
        }

        ad.setDownloadListener(new TTAppDownloadListener() {

            // Per-listener flag so callVideoAdDownload fires only on the first progress callback
            // of this loaded ad, not on every progress update.
            boolean startDownload = false;

            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalByteLength, long currLength, String fileName, String appName) {
                if (!startDownload) {
                    LogFactory.getLogger().i(TAG, () -> "onDownloadActive");
                    startDownload = true;
                    callVideoAdDownload();
                }
            }

            @Override
            public void onDownloadPaused(long totalByteLength, long currLength, String fileName, String appName) {
            }

            @Override
            public void onDownloadFailed(long totalByteLength, long currLength, String fileName, String appName) {
            }

            @Override
            public void onDownloadFinished(long totalByteLength, String fileName, String appName) {
            }

            @Override
            public void onInstalled(String fileName, String appName) {
            }
        });

        // For bidding type 1 the bid price is read from the media extra "price" entry, defaulting
        // to "0" when the map or entry is missing; an entry of 350 yields BidPrice("350").
        if (getBiddingType() == 1) {//客户端竞价
            String price = "0";
            Map<String, Object> extraInfo = ad.getMediaExtraInfo();
            if (extraInfo != null) {
                Object oPrice = extraInfo.get("price");
                if (oPrice != null) {
                    price = String.valueOf(oPrice);
                }
            }
            BidPrice bidPrice = new BidPrice(price);
            callLoadBiddingSuccess(bidPrice);
        }

        // Fill type 1 reports success as soon as the ad loads, while fill type 0 waits for
        // onRewardVideoCached(ad); any other value reports success from neither.
        if (getFillType() == 1) {
            LogFactory.getLogger().i(TAG, () -> "onRewardVideoAdLoad callLoadSuccess");
            callLoadSuccess();
        }

    }

    @Override
    public void onRewardVideoCached() {
        LogFactory.getLogger().i(TAG, () -> "onRewardVideoCached");
    }

    @Override
    public void onRewardVideoCached(TTRewardVideoAd ad) {
        LogFactory.getLogger().i(TAG, () -> "onRewardVideoCached");
        if (getFillType() == 0) {
            LogFactory.getLogger().i(TAG, () -> "onRewardVideoCached callLoadSuccess");
            callLoadSuccess();
        }
    }

    @Override
    public void onAdShow() {
        LogFactory.getLogger().i(TAG, () -> "onAdShow");
        callVideoAdShow();
    }


    @Override
    public void onAdVideoBarClick() {
        LogFactory.getLogger().i(TAG, () -> "onAdVideoBarClick");
        callVideoAdClick();
    }

    @Override
    public void onAdClose() {
        LogFactory.getLogger().i(TAG, () -> "onAdClose");
        // The first close after showAd is reported; a repeated onAdClose or a later synthetic
        // close is ignored.
        if (isShown && !callClosed) {
            isShown = false;
            callClosed = true;
            callVideoAdClosed();
        }
    }

    @Override
    public void onVideoComplete() {
        LogFactory.getLogger().i(TAG, () -> "onVideoComplete");
        callVideoAdPlayComplete();
    }

    @Override
    public void onVideoError() {
        LogFactory.getLogger().i(TAG, () -> "onVideoError");
        TBError tbError = TBError.ERROR_ADN_SHOW.copy();
        tbError.setMessage(tbError.getMessage() + "; 渠道展示崩溃异常");
        WMAdapterError adapterError = new WMAdapterError(tbError.getErrorCode(), tbError.getMessage());
        callVideoAdPlayError(adapterError);
    }

    @Override
    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
        LogFactory.getLogger().i(TAG, () -> "onRewardVerify:" + rewardVerify + ":" + rewardAmount + ":" + errorMsg);
        // Packs the error code and message into a Bundle and routes through onRewardArrived with
        // reward type 0, so both reward paths build the same data map.
        Bundle extraInfo = new Bundle();
        extraInfo.putInt("reward_extra_key_error_code", errorCode);
        extraInfo.putString("reward_extra_key_error_msg", errorMsg);
        onRewardArrived(rewardVerify, 0, extraInfo);
    }

    @Override
    public void onRewardArrived(boolean rewardVerify, int rewardType, Bundle extraInfo) {

        LogFactory.getLogger().i(TAG, () -> "onRewardArrived:" + extraInfo);
        try {
            if (extraInfo != null) {
                boolean isServerVerify = false;
                // When both keys are present, "isGroMoreServerSideVerify" is read second and
                // overrides "reward_extra_key_is_server_verify".
                if (extraInfo.containsKey("reward_extra_key_is_server_verify")) {
                    isServerVerify = extraInfo.getBoolean("reward_extra_key_is_server_verify");
                }
                if (extraInfo.containsKey("isGroMoreServerSideVerify")) {//广义联盟
                    isServerVerify = extraInfo.getBoolean("isGroMoreServerSideVerify");
                }
                // Bundle returns 0 and null for absent keys, so a reward without error details
                // reports errorCode 0 and errorMsg null.
                int errorCode = extraInfo.getInt("reward_extra_key_error_code");
                String errorMsg = extraInfo.getString("reward_extra_key_error_msg");

                Map<String, Object> map = new HashMap<>();
                // transId is added only when the SDK supplies it; rewardVerify, errorCode and
                // errorMsg are always in the map.
                if (extraInfo.containsKey("transId")) {
                    String transId = extraInfo.getString("transId");
                    map.put("transId", transId);
                    LogFactory.getLogger().i(TAG, () -> "GroRew: " + transId + " " + extraInfo);
                }
                map.put("rewardVerify", isServerVerify);
                map.put("errorCode", errorCode);
                map.put("errorMsg", errorMsg);
                callVideoAdRewardWithData(rewardVerify, map);
            } else {
                // Without extras, or if reading them throws, the reward is reported through the
                // plain callback with no data map.
                callVideoAdReward(rewardVerify);
            }
        } catch (Exception e) {
            callVideoAdReward(rewardVerify);
        }
    }

    @Override
    public void onSkippedVideo() {
        LogFactory.getLogger().i(TAG, () -> "onSkippedVideo");
        callVideoAdSkipped();
    }

    /* 穿山甲广告回调 end------ */

}
