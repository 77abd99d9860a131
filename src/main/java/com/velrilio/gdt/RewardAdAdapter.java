/*
 * Adapts the platform's rewarded-video ad to the mediation custom-reward contract. loadAd builds a
 * RewardVideoAD from the server extras and registers this object as its listener, so the SDK
 * callbacks below become the mediation's load, show, reward, click, complete, close and error
 * callbacks. callReady is set only in onADLoad, and it decides whether a later SDK error counts as
 * a load failure or a play failure. Close is reported at most once per show, guarded by isShown
 * and callClosed. It comes from onADClose, or, when auto close is enabled, from destroyAd or from
 * the destruction of the last tracked SDK ad activity.
 */
package com.velrilio.gdt;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.czhj.sdk.common.json.JSONSerializer;
import com.qq.e.ads.ADActivity;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.util.AdError;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomRewardAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * SDK渠道中激励视频广告展示的回调
 */
public class RewardAdAdapter extends WMCustomRewardAdapter implements RewardVideoADListener {

    private static final String TAG = "gdt.RewardAdAdapter";
    private RewardVideoAD gdtRewardVideoAd;

    /**
     * Class-name prefix that, together with the ADActivity type check, picks out the SDK's own ad
     * activities in onCreate and onDestroy.
     */
    private final String gdtNamePrefix = "com.qq.e.ads";
    /**
     * Ad activities created during the current show, held weakly so this list does not keep a
     * destroyed activity reachable; cleared at the start of each showAd.
     */
    private final ArrayList<WeakReference<Activity>> activityRefArray = new ArrayList<>();

    /**
     * isShown is set in showAd, and callClosed is cleared there. Both are flipped together by
     * whichever close path fires first, so the closed callback fires at most once per show.
     */
    private boolean isShown;
    private boolean callReady;
    private boolean callClosed;
    /**
     * Set from the auto_close_callback server extra in showAd. Only when it is true do activity
     * tracking and the closes in destroyAd and onDestroy happen.
     */
    private boolean enableAutoClose;
    /**
     * Only ever set to true in loadAd and never reset, so once enabled it stays enabled for later
     * loads on the same adapter.
     */
    private boolean showDownloadDialog;
    private Map<String, Object> rewardMap;
    private String placementId;

    public RewardAdAdapter() {
    }

    @Override
    public Object getChannelObject() {
        return gdtRewardVideoAd;
    }

    @Override
    public void loadAd(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        try {
            // A non-String value throws ClassCastException, which the outer catch turns into a
            // load failure with internal code 142.
            placementId = (String) serverExtras.get("placementId");
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId);
            // Reset so that any SDK error arriving before the new onADLoad is reported through
            // callLoadFail rather than as a play error.
            callReady = false;

            // A null or empty placement id fails the load with internal code 141, and no SDK
            // object is created.
            if (TextUtils.isEmpty(placementId)) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(141);
                error.setMessage(error.getMessage() + ": 传入的渠道代码位等参数为空");
                this.callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                return;
            }
            Object showDownloadDialogParam = serverExtras.get("showDownloadDialog");
            // Matches only the String "1"; an Integer 1 or any other value leaves the flag
            // unchanged.
            if (showDownloadDialogParam != null && showDownloadDialogParam.equals("1")) {
                showDownloadDialog = true;
            }

            Object autoPlayMutedParam = serverExtras.get("autoPlayMuted");
            // Muted autoplay is enabled only when the server value is exactly the String "0"; a
            // missing value or anything else gives false.
            boolean autoPlayMuted = (autoPlayMutedParam != null && autoPlayMutedParam.equals("0"));

            // Bidding type 0 passes the header-bidding response string to the constructor; every
            // other type uses the plain constructor.
            if (getBiddingType() == 0) {
                gdtRewardVideoAd = new RewardVideoAD(context, placementId, this, autoPlayMuted, getHbResponseStr());
            } else {
                gdtRewardVideoAd = new RewardVideoAD(context, placementId, this, autoPlayMuted);
            }

            LoadAdParams loadAdParams = GdtUtil.getLoadAdParams(this.getClass(), serverExtras);
            if (loadAdParams != null) {
                gdtRewardVideoAd.setLoadAdParams(loadAdParams);
            }

            // Verification options sit in their own try, so a failure here is only logged in debug
            // and the load still proceeds.
            try {
                String userId = getUserId();
                ServerSideVerificationOptions.Builder builder = new ServerSideVerificationOptions.Builder();
                builder.setUserId(userId);
                if (localExtras != null) {
                    // The whole localExtras map is sent as JSON custom data; with null localExtras
                    // only the user id is set.
                    String customData = JSONSerializer.Serialize(localExtras);
                    builder.setCustomData(customData);
                }
                ServerSideVerificationOptions options = builder.build();
                gdtRewardVideoAd.setServerSideVerificationOptions(options);
            } catch (Exception e) {
                if (LogFactory.getLogger().isDebug()) {
                    e.printStackTrace();
                }
            }
            gdtRewardVideoAd.loadAD();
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
    public void notifyBiddingResult(final WMBidResult bidResult) {
        LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + bidResult.isWin + ":" + bidResult.winEcpm);
        AdapterProxy.notifyBiddingResult(bidResult, gdtRewardVideoAd, this);
    }

    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        return AdapterProxy.getBiddingToken(context, localExtra, serverExtra);
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        // Before load, or after destroyAd has nulled the ad, the superclass value is returned
        // instead of the SDK's request id.
        if (gdtRewardVideoAd != null) {
            Map<String, Object> extraInfo = gdtRewardVideoAd.getExtraInfo();
            return AdapterProxy.getRequestId(extraInfo);
        }
        return super.getMediaExtraOption();
    }

    @Override
    public Map<String, Object> getRewardExtraOption() {
        // Maps the transId from the most recent onReward to the key trans_id. It returns null if
        // no reward has arrived or it had no transId.
        if (this.rewardMap != null) {
            Object transId = this.rewardMap.get("transId");
            if (transId != null) {
                Map<String, Object> extra = new HashMap<>();
                extra.put("trans_id", transId);
                return extra;
            }
        }
        return null;
    }

    @Override
    public boolean isReady() {
        return gdtRewardVideoAd != null && gdtRewardVideoAd.isValid();
    }

    @Override
    public void showAd(final Activity activity, HashMap<String, String> localExtras, Map<String, Object> serverExtras) {
        try {
            LogFactory.getLogger().i(TAG, () -> "showAd: " + placementId);
            // The flag changes only when the key is present; otherwise the value from an earlier
            // show is kept.
            if (serverExtras.containsKey("auto_close_callback")) {
                Object value = serverExtras.get("auto_close_callback");
                enableAutoClose = "1".equals(value);
            }
            if (gdtRewardVideoAd == null || !isReady()) {
                this.callVideoAdPlayError(new WMAdapterError(TBError.ERROR_ADN_NOT_READY.getErrorCode(), TBError.ERROR_ADN_NOT_READY.getMessage()));
                return;
            }

            // An ad object plays once; a second showAd on the same load reports ERROR_SHOW_REPEAT.
            if (gdtRewardVideoAd.hasShown()) {
                this.callVideoAdPlayError(new WMAdapterError(TBError.ERROR_SHOW_REPEAT.getErrorCode(), TBError.ERROR_SHOW_REPEAT.getMessage()));
                return;
            }
            int biddingType = getBiddingType();
            // For bidding types 0 and 1 the server eCpm is parsed and passed to the SDK. A parse
            // failure is swallowed so that showing still goes ahead.
            if (biddingType == 0 || biddingType == 1) {
                try {
                    Object eCpmParam = serverExtras.get("eCpm");
                    if (eCpmParam != null) {
                        int price = NumberUtils.parseInt(eCpmParam);
                        gdtRewardVideoAd.setBidECPM(price);
                    }
                } catch (Exception e) {
                    if (LogFactory.getLogger().isDebug()) {
                        e.printStackTrace();
                    }
                }
            }

            // These resets must come before showAD, so that onCreate for the ad activity launched
            // by showAD sees isShown and records it into an empty list.
            isShown = true;
            callClosed = false;
            activityRefArray.clear();
            gdtRewardVideoAd.showAD(activity);
        } catch (Throwable throwable) {
            // Throwables from show become a play error whose extra code is the string "163".
            TBError error = TBError.ERROR_ADN_SHOW.copy();
            error.setInternalCode(163);
            error.setMessage(error.getMessage() + "; 渠道展示崩溃异常");
            error.setInternalMsg(throwable.getMessage());
            this.callVideoAdPlayError(new WMAdapterError(error.getErrorCode(), String.valueOf(error.getInternalCode()), error.getMessage()));
        }
    }

    @Override
    public void destroyAd() {
        // With auto close enabled, destroying a shown ad that has not yet reported close emits the
        // closed callback first.
        if (enableAutoClose) {
            if (isShown && !callClosed) {
                isShown = false;
                callClosed = true;
                this.callVideoAdClosed();
            }
        }

        callReady = false;
        super.destroyAd();

        // The download-confirm listener is detached before the reference is dropped. Afterwards
        // getChannelObject returns null and isReady returns false.
        if (gdtRewardVideoAd != null) {
            gdtRewardVideoAd.setDownloadConfirmListener(null);
            gdtRewardVideoAd = null;
        }
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        if (!enableAutoClose) {
            return;
        }
        // Only SDK ADActivity instances created while a show is active are tracked, and only when
        // auto close is on.
        if (isShown && activity instanceof ADActivity && activity.getClass().getName().startsWith(gdtNamePrefix)) {
            LogFactory.getLogger().i(TAG, () -> "onCreate: " + activity);
            activityRefArray.add(new WeakReference<>(activity));
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        try {
            if (enableAutoClose && activity instanceof ADActivity && activity.getClass().getName().startsWith(gdtNamePrefix)) {
                Iterator<WeakReference<Activity>> iterator = activityRefArray.iterator();
                while (iterator.hasNext()) {
                    WeakReference<Activity> reference = iterator.next();
                    // Cleared weak references return null, so they never match and stay in the
                    // list.
                    if (activity.equals(reference.get())) {
                        LogFactory.getLogger().i(TAG, () -> " onDestroy: remove " + activity);
                        iterator.remove();
                        break;
                    }
                }
                // Once the list is empty, close is emitted. An untracked SDK activity still
                // triggers this when the list is already empty, unless close was already reported.
                if (activityRefArray.isEmpty() && isShown && !callClosed) {
                    isShown = false;
                    callClosed = true;
                    this.callVideoAdClosed();
                }
            }
        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
        // The superclass is notified even if tracking threw.
        super.onDestroy(activity);
    }


    //==============================RewardVideoADListener===================================//


    @Override
    public void onADLoad() {
        LogFactory.getLogger().i(TAG, () -> "onADLoad");
        // Set before the success callbacks, so from now on onError is treated as a play error.
        callReady = true;
        if (gdtRewardVideoAd != null && showDownloadDialog) {
            gdtRewardVideoAd.setDownloadConfirmListener(AdapterProxy.DOWNLOAD_CONFIRM_LISTENER);
        }
        // For bidding type 1 the SDK's eCPM is reported before load success; for example, getECPM
        // 350 gives BidPrice("350").
        if (gdtRewardVideoAd != null && getBiddingType() == 1) {
            int ecpm = gdtRewardVideoAd.getECPM();
            this.callLoadBiddingSuccess(new BidPrice(String.valueOf(ecpm)));
        }
        this.callLoadSuccess();
    }

    @Override
    public void onVideoCached() {
        LogFactory.getLogger().i(TAG, () -> "onVideoCached");
    }

    @Override
    public void onADShow() {
        LogFactory.getLogger().i(TAG, () -> "onADShow");
    }

    @Override
    public void onADExpose() {
        LogFactory.getLogger().i(TAG, () -> "onADExpose");
        // The mediation show callback is tied to exposure, not to onADShow, which only logs.
        this.callVideoAdShow();
    }

    @Override
    public void onReward(Map<String, Object> rewardInfo) {
        LogFactory.getLogger().i(TAG, () -> "onReward: " + rewardInfo);
        // Kept so getRewardExtraOption can expose the transId after the reward.
        this.rewardMap = rewardInfo;
        boolean isReward = true;
        this.callVideoAdRewardWithData(isReward, rewardInfo);
    }

    @Override
    public void onADClick() {
        LogFactory.getLogger().i(TAG, () -> "onADClick");
        this.callVideoAdClick();
    }

    @Override
    public void onVideoComplete() {
        LogFactory.getLogger().i(TAG, () -> "onVideoComplete");
        this.callVideoAdPlayComplete();
    }

    @Override
    public void onADClose() {
        LogFactory.getLogger().i(TAG, () -> "onADClose");
        // Skipped if destroyAd or onDestroy already reported close for this show.
        if (isShown && !callClosed) {
            isShown = false;
            callClosed = true;
            this.callVideoAdClosed();
        }
    }

    @Override
    public void onError(AdError adError) {
        LogFactory.getLogger().i(TAG, () -> "onError: " + (adError == null ? "null" : adError));
        // Example: error code 100 with message x after load gives a play error whose message ends
        // in "; onError: 100; x", with a detail code derived from x.
        if (callReady) {
            TBError error = TBError.ERROR_ADN_SHOW.copy();
            error.setMessage(error.getMessage() + (adError == null ?
                    "; onError" :
                    String.format("; onError: %d; %s", adError.getErrorCode(), adError.getErrorMsg()))
            );
            this.callVideoAdPlayError(new WMAdapterError(error.getErrorCode(), adError == null ? "" : AdapterProxy.getDetailCode(adError.getErrorMsg()), error.getMessage()));
        } else {
            // Before onADLoad the SDK's own code and message are passed straight to callLoadFail.
            this.callLoadFail(new WMAdapterError(adError.getErrorCode(), adError.getErrorMsg()));
        }
    }

}
