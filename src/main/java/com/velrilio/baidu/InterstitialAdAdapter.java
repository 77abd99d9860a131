/*
 * Adapts one network's interstitial ad to the mediation SDK's custom interstitial adapter. loadAd
 * chooses a full-screen or express implementation from the interstitial ad type and hands it the
 * load; bidding results, readiness, extra options, showing and destroying are all forwarded to
 * that one object. showAd marks the ad as shown, and onInterstitialAdClose turns that flag into at
 * most one closed callback per show. When the show extras turn on auto close, activities whose
 * class names start with bdNamePrefix are tracked from onCreate while the ad is shown, and
 * destroying the last tracked one reports the close.
 */
package com.velrilio.baidu;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomInterstitialAdapter;
import com.velrilio.sdk.models.WMBidResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class InterstitialAdAdapter extends WMCustomInterstitialAdapter {
    private static final String TAG = "baidu.InterstitialAdAdapter";
    private final String bdNamePrefix = "com.baidu.mobads.sdk";//百度中间页拉起页面开头

    /**
     * Changed only when the show extras contain the key, so a value set by an earlier showAd stays
     * in force otherwise.
     */
    private boolean enableAutoClose; //开启自动关闭事件
    /**
     * True from a show of a ready ad until the first close; it gates both close reporting and
     * activity tracking in onCreate.
     */
    private boolean isShown;
    private String placementId;

    /**
     * Weak references let tracked activities be collected; entries are removed one per matching
     * onDestroy.
     */
    private final ArrayList<WeakReference<Activity>> activityRefArray = new ArrayList<>();

    private BdInterstitialAd bdInterstitialAd;

    @Override
    public Object getChannelObject() {
        if (bdInterstitialAd == null) return null;
        return bdInterstitialAd.getChannelObject();
    }

    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        try {
            // A missing or null serverExtra, or a non-String value, throws here and is reported
            // through the catch block as code 142.
            placementId = (String) serverExtra.get("placementId");
            int adsType = getInterstitialAdType();
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId + ":" + adsType);

            // A null or empty placement id fails with internal code 141 before any implementation
            // is created.
            if (TextUtils.isEmpty(placementId)) {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(141);
                tbError.setMessage(tbError.getMessage() + ": " + "传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }

            // Type 1 maps to full screen, 0 and 2 map to express, and any other value, for example
            // 3, fails with code 144.
            if (adsType == 1) {
                bdInterstitialAd = new BdInterstitialAdFullScreen(this);
            } else if (adsType == 0 || adsType == 2) {
                bdInterstitialAd = new BdInterstitialAdExpress(this);
            } else {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(144);
                tbError.setMessage(tbError.getMessage() + ": 下发广告位子类型不支持");
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }

            // The chosen implementation holds this adapter and reports the load outcome itself.
            bdInterstitialAd.loadAd(context, placementId, localExtra, serverExtra);
        } catch (Throwable throwable) {
            if (LogFactory.getLogger().isDebug()) {
                throwable.printStackTrace();
            }
            TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(142);
            tbError.setMessage(tbError.getMessage() + ": " + "调用三方 load 方法异常崩溃: " + throwable.getMessage());
            callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
        }
    }


    @Override
    public boolean isReady() {
        // False before any successful creation and after destroyAd clears the field.
        return bdInterstitialAd != null && bdInterstitialAd.isReady();
    }

    @Override
    public void notifyBiddingResult(WMBidResult bidResult) {
        try {
            LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + bidResult.isWin + ":" + bidResult.winEcpm);
            // With no implementation the bidding result is dropped without any callback.
            if (bdInterstitialAd == null || bidResult == null) return;
            // The map supplies the ecpm and reason by key; String.valueOf turns a missing entry
            // into the text "null".
            final LinkedHashMap<String, Object> bidding = AdapterProxy.castBiddingInfo(bidResult);
            LogFactory.getLogger().d(TAG, () -> "notifyBiddingResult info: " + bidding);

            if (bidResult.isWin) {
                bdInterstitialAd.win(String.valueOf(bidding.get("ecpm")), bidding);
            } else {
                bdInterstitialAd.loss(String.valueOf(bidding.get("ecpm")), String.valueOf(bidding.get("reason")), bidding);
            }
        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        // Before a load has created an implementation, the base class options are returned.
        if (bdInterstitialAd != null) {
            return bdInterstitialAd.getMediaExtraOption();
        }
        return super.getMediaExtraOption();
    }

    @Override
    public void showAd(Activity activity, HashMap<String, String> options, Map<String, Object> extra) {
        try {
            LogFactory.getLogger().i(TAG, () -> "showAd: " + placementId);

            // Only the exact value "1" enables auto close; any other value present disables it.
            if (extra.containsKey("auto_close_callback")) {
                enableAutoClose = "1".equals(extra.get("auto_close_callback"));
            }

            // A local copy keeps the readiness check and the show call on the same object.
            BdInterstitialAd bdInterstitialAd = this.bdInterstitialAd;
            if (bdInterstitialAd != null && bdInterstitialAd.isReady()) {
                // Set before the show call so activity callbacks that follow the show find the ad
                // marked as shown.
                isShown = true;
                bdInterstitialAd.showAd(activity, options, extra);
            } else {
                // A missing or unready ad reports a play error with the not-ready code and leaves
                // isShown false.
                callVideoAdPlayError(new WMAdapterError(TBError.ERROR_ADN_NOT_READY.getErrorCode(), TBError.ERROR_ADN_NOT_READY.getMessage()));
            }
        } catch (Throwable throwable) {
            TBError tbError = TBError.ERROR_ADN_SHOW.copy();
            tbError.setInternalCode(163);
            tbError.setMessage(tbError.getMessage() + "; 渠道展示崩溃异常");
            // The throwable's message goes into the internal message, not the public one.
            tbError.setInternalMsg(throwable.getMessage());
            callVideoAdPlayError(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
        }
    }

    /**
     * 通知 adapter 插页广告关闭
     */
    public void onInterstitialAdClose() {
        // Clearing the flag first makes repeated close signals, from the activity tracking or
        // elsewhere, no-ops after the first.
        if (isShown) {
            isShown = false;
            callVideoAdClosed();
        }
    }

    @Override
    public void destroyAd() {
        // Clearing the field afterwards makes isReady false and later bidding notifications
        // ignored.
        super.destroyAd();
        if (bdInterstitialAd != null) {
            bdInterstitialAd.destroy();
            bdInterstitialAd = null;
        }
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        // Activities created before the show, or while auto close is off, are never tracked.
        if (enableAutoClose && isShown) {
            // A null activity keeps the empty name, which cannot start with the prefix, so nothing
            // is added.
            String activityName = "";
            if (activity != null) {
                activityName = activity.getClass().getName();
            }

            if (activityName.startsWith(bdNamePrefix)) {
                LogFactory.getLogger().i(TAG, () -> "onCreate: " + activity);
                activityRefArray.add(new WeakReference<>(activity));
            }
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        // Unlike onCreate this does not require isShown, so tracked pages can still be removed
        // after a close.
        if (enableAutoClose) {
            String activityName = "";
            if (activity != null) {
                activityName = activity.getClass().getName();
            }

            if (activityName.startsWith(bdNamePrefix)) {

                // 移除已销毁的百度 Activity 的引用
                for (Iterator<WeakReference<Activity>> iterator = activityRefArray.iterator(); iterator.hasNext(); ) {
                    WeakReference<Activity> reference = iterator.next();

                    // The activity is non-null here because only a real class name can match the
                    // prefix; cleared references return null and never match.
                    if (activity.equals(reference.get())) {
                        LogFactory.getLogger().i(TAG, () -> " onDestroy: remove " + activity);
                        iterator.remove();
                        // With the last tracked Baidu page gone, the ad counts as closed.
                        if (activityRefArray.isEmpty()) {
                            onInterstitialAdClose();
                        }
                        // Only the first matching reference is removed per destroyed activity.
                        break;
                    }
                }
            }
        }
    }
}
