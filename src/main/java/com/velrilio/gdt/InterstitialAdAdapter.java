/*
 * Connects the mediation framework's interstitial adapter contract to a UnifiedInterstitialAD from
 * the com.qq.e SDK, with this class also acting as the SDK's listener. loadAd checks the placement
 * id and the Activity context, then builds the ad with or without the header-bidding response. It
 * applies load params and video options, then loads in full-screen or regular mode according to
 * the interstitial subtype. SDK callbacks report the bid price, load success (on render),
 * exposure, clicks and close back to the framework. isShown and callClosed together let the closed
 * callback fire at most once per show, whether it comes from the SDK close event, from Activity
 * lifecycle tracking when auto-close is on, or from destroyAd.
 */
package com.velrilio.gdt;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.qq.e.ads.ADActivity;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.compliance.DownloadConfirmCallBack;
import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.util.AdError;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomInterstitialAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InterstitialAdAdapter extends WMCustomInterstitialAdapter implements UnifiedInterstitialADListener {
    private static final String TAG = "gdt.InterstitialAdAdapter";
    private String placementId;
    private UnifiedInterstitialAD gdtInterstitialAd;
    /**
     * Set true just before the SDK show call and cleared when the close is reported.
     */
    private boolean isShown;
    /**
     * Guards the close notification so that, of onADClosed, onDestroy and destroyAd, only the
     * first to run reports it for a show.
     */
    private boolean callClosed;
    /**
     * Set in showAd from "auto_close_callback" equal to "1". When true, the close is also derived
     * from Activity lifecycle events and from destroyAd.
     */
    private boolean enableAutoClose;
    /**
     * Activities recorded by onCreate during a show. When onDestroy finds the list empty, the
     * close is reported. Weak references keep the list from holding destroyed activities in
     * memory.
     */
    private final ArrayList<WeakReference<Activity>> activityRefArray = new ArrayList<>();
    /**
     * Set by updateStatus: true only for interstitial subtype 1. It picks the full-screen load and
     * show calls and the Activity filter in the lifecycle hooks.
     */
    private boolean isFullScreen;
    private String mThrmei;
    /**
     * True only after onRenderSuccess for the current load. isReady requires it, and onRenderFail
     * uses it to choose between a load failure and a play error.
     */
    private boolean callReady;
    /**
     * Set when serverExtra has "showDownloadDialog" equal to "1". Nothing in this class sets it
     * back to false, so it stays on for later loads on this instance.
     */
    private boolean showDownloadDialog;

    @Override
    public Object getChannelObject() {
        // Null before the first load and after destroyAd.
        return gdtInterstitialAd;
    }

    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        try {
            placementId = (String) serverExtra.get("placementId");
            // Reset at the start of each load so isReady reports false until this load renders.
            callReady = false;
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId);
            // placementId 为空
            if (TextUtils.isEmpty(placementId)) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(141);
                error.setMessage(error.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                return;
            }

            // context 不是activity
            if (!(context instanceof Activity)) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(140);
                error.setMessage(error.getMessage() + ": 传入的 context 必须为 activity");
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                return;
            }

            // Bidding type 0 passes the header-bidding response string to the SDK constructor.
            // Every other type builds the ad from the placement id alone.
            if (getBiddingType() == 0) {
                gdtInterstitialAd = new UnifiedInterstitialAD((Activity) context, placementId, this, null, getHbResponseStr());
            } else {
                gdtInterstitialAd = new UnifiedInterstitialAD((Activity) context, placementId, this, null);
            }

            if (serverExtra.containsKey("thrmei")) {
                Object thrmeiObj = serverExtra.get("thrmei");
                if (thrmeiObj instanceof String) {
                    this.mThrmei = (String) thrmeiObj;
                }
            }

            // Load params are optional. When none are built, the ad loads without them.
            LoadAdParams params = GdtUtil.getLoadAdParams(getClass(), serverExtra);
            if (params != null) {
                gdtInterstitialAd.setLoadAdParams(params);
            }

            setVideoOption(gdtInterstitialAd, serverExtra);

            // updateStatus must run before the load call because it sets isFullScreen, which
            // chooses loadFullScreenAD or loadAD. Subtype -1 ends the load with internal code 144.
            WMAdapterError error = this.updateStatus(true);
            if (error != null) {
                callLoadFail(error);
                return;
            }

            if (isFullScreen) {
                gdtInterstitialAd.loadFullScreenAD();
            } else {
                gdtInterstitialAd.loadAD();
            }
        } catch (Throwable th) {
            if (LogFactory.getLogger().isDebug()) {
                th.printStackTrace();
            }
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(142);
            error.setMessage(error.getMessage() + ": 调用三方 load 方法异常崩溃: " + th.getMessage());
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
        }
    }

    /**
     * Each option takes effect only for the exact strings checked below, and anything else leaves
     * the builder's default. The casts to CharSequence throw for non-string values, and loadAd's
     * catch turns that into a load failure.
     */
    private void setVideoOption(UnifiedInterstitialAD ad, Map<String, Object> serverExtra) {
        if (serverExtra != null && serverExtra.get("showDownloadDialog") != null && serverExtra.get("showDownloadDialog").equals("1")) {
            showDownloadDialog = true;
        }
        Object autoPlayPolicy = serverExtra.get("autoPlayPolicy");
        Object autoPlayMuted = serverExtra.get("autoPlayMuted");
        Object detailPageMuted = serverExtra.get("detailPageMuted");

        VideoOption.Builder builder = new VideoOption.Builder();
        // Only "WIFI", "ALWAYS" and "NEVER" are recognised. Any other string leaves the SDK
        // default policy.
        if (!TextUtils.isEmpty((CharSequence) autoPlayPolicy)) {
            if (autoPlayPolicy.equals("WIFI")) {
                builder.setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI);
            } else if (autoPlayPolicy.equals("ALWAYS")) {
                builder.setAutoPlayPolicy(VideoOption.AutoPlayPolicy.ALWAYS);
            } else if (autoPlayPolicy.equals("NEVER")) {
                builder.setAutoPlayPolicy(VideoOption.AutoPlayPolicy.NEVER);
            }
        }

        if (!TextUtils.isEmpty((CharSequence) autoPlayMuted)) {
            if (autoPlayMuted.equals("1")) {
                builder.setAutoPlayMuted(true);
            } else if (autoPlayMuted.equals("0")) {
                builder.setAutoPlayMuted(false);
            }
        }

        if (!TextUtils.isEmpty((CharSequence) detailPageMuted)) {
            if (detailPageMuted.equals("1")) {
                builder.setDetailPageMuted(true);
            } else if (detailPageMuted.equals("0")) {
                builder.setDetailPageMuted(false);
            }
        }

        ad.setVideoOption(builder.build());

        // Worked values: minVideoDuration "10" is applied, "3" is ignored, and a value NumberUtils
        // cannot parse sets 5. maxVideoDuration "30" is applied, "90" is ignored, and an
        // unparseable value sets 60. A missing or empty value skips the setter entirely.
        Object minVideoDuration = serverExtra.get("minVideoDuration");
        Object maxVideoDuration = serverExtra.get("maxVideoDuration");
        if (minVideoDuration != null && !TextUtils.isEmpty(minVideoDuration.toString())) {
            try {
                int duration = NumberUtils.parseInt(minVideoDuration);
                // 小于 5 时不设置
                if (duration >= 5) {
                    ad.setMinVideoDuration(duration);
                }
            } catch (Exception ex) {
                // minVideoDuration 不是 int 类型, 设置 5
                ad.setMinVideoDuration(5);
            }
        }

        if (maxVideoDuration != null && !TextUtils.isEmpty(maxVideoDuration.toString())) {
            try {
                int duration = NumberUtils.parseInt(maxVideoDuration);
                // 大于 60 时不设置
                if (duration <= 60) {
                    ad.setMaxVideoDuration(duration);
                }
            } catch (Exception ex) {
                // maxVideoDuration 不是 int 类型, 设置 60
                ad.setMaxVideoDuration(60);
            }
        }
    }

    /**
     * Maps getInterstitialAdType to the display mode: -1 is unsupported, 1 is full-screen, and
     * every other value is regular. The load variant of the error carries internal code 144, and
     * the show variant adds only a message. Returns null on success. Both loadAd and showAd call
     * it, so the mode always follows the current subtype.
     */
    public WMAdapterError updateStatus(boolean load) {
        int adType = getInterstitialAdType();
        if (adType == -1) {
            if (load) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(144);
                error.setMessage(error.getMessage() + ": 下发广告位子类型不支持");
                return new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage());
            } else {
                TBError error = TBError.ERROR_ADN_SHOW.copy();
                error.setMessage(error.getMessage() + "; can not get gdt adType");
                return new WMAdapterError(error.getErrorCode(), error.getMessage());
            }
        } else if (adType == 1) {
            // 全屏
            isFullScreen = true;
        } else {
            isFullScreen = false;
        }
        return null;
    }

    @Override
    public boolean isReady() {
        // Reads the field once into a local so the null and validity checks look at the same
        // instance.
        UnifiedInterstitialAD ad = gdtInterstitialAd;
        return callReady && ad != null && ad.isValid();
    }

    @Override
    public void notifyBiddingResult(WMBidResult result) {
        LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + result.isWin + ":" + result.winEcpm);
        AdapterProxy.notifyBiddingResult(result, gdtInterstitialAd, this);
    }

    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        return AdapterProxy.getBiddingToken(context, localExtra, serverExtra);
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        // Only request_id is copied from the SDK extra info, so the map is empty when the SDK does
        // not supply it. Before a load, or after destroyAd, the parent's option map is returned
        // instead.
        UnifiedInterstitialAD ad = gdtInterstitialAd;
        if (ad != null) {
            Map<String, Object> mediaExtraInfo = new HashMap<>();
            if (ad.getExtraInfo() != null && ad.getExtraInfo().get("request_id") != null) {
                Object requestId = ad.getExtraInfo().get("request_id");
                mediaExtraInfo.put("request_id", String.valueOf(requestId != null ? requestId : ""));
            }
            return mediaExtraInfo;
        }
        return super.getMediaExtraOption();
    }

    @Override
    public void showAd(Activity activity, HashMap<String, String> extra, Map<String, Object> serverExtra) {
        try {
            LogFactory.getLogger().i(TAG, () -> "showAd: " + placementId);

            // The flag changes only when the key is present. Otherwise the value from an earlier
            // show carries over.
            if (serverExtra.containsKey("auto_close_callback")) {
                enableAutoClose = "1".equals(serverExtra.get("auto_close_callback"));
            }

            final UnifiedInterstitialAD ad = gdtInterstitialAd;
            // 没有实例, 或广告已经失效
            if (ad == null || !isReady()) {
                callVideoAdPlayError(new WMAdapterError(TBError.ERROR_ADN_NOT_READY.getErrorCode(), TBError.ERROR_ADN_NOT_READY.getMessage()));
                return;
            }

            // Subtype -1 here yields a show error and nothing is displayed.
            WMAdapterError error = this.updateStatus(false);
            if (error != null) {
                callVideoAdPlayError(error);
                return;
            }

            int adnSourceType = getBiddingType();
            // For bidding types 0 and 1, the "eCpm" value is forwarded as the SDK bid price. A
            // parse failure is only logged, and the show goes ahead.
            if (adnSourceType == 0 || adnSourceType == 1) {

                try {
                    Object eCpmObject = serverExtra.get("eCpm");
                    if (eCpmObject != null) {
                        ad.setBidECPM(NumberUtils.parseInt(eCpmObject));
                    }
                } catch (Exception e) {
                    if (LogFactory.getLogger().isDebug()) {
                        e.printStackTrace();
                    }
                }
            }
            // Set before the SDK show call because onCreate records activities only while isShown
            // is true. Clearing the list drops refs left over from a previous show.
            isShown = true;
            callClosed = false;
            activityRefArray.clear();
            if (isFullScreen) {
                ad.showFullScreenAD(activity);
            } else {
                ad.show(activity);
            }
        } catch (Throwable th) {
            // Show crashes use internal code 163, passed as the string extra code, with the
            // throwable message as the internal message.
            TBError error = TBError.ERROR_ADN_SHOW.copy();
            error.setInternalCode(163);
            error.setMessage(error.getMessage() + "; 渠道展示崩溃异常");
            error.setInternalMsg(th.getMessage());
            callVideoAdPlayError(new WMAdapterError(error.getErrorCode(), String.valueOf(error.getInternalCode()), error.getMessage()));
        }
    }

    @Override
    public void destroyAd() {
        // With auto-close on, a show that was never closed is reported closed before teardown, so
        // the framework still gets exactly one close.
        if (enableAutoClose && isShown && !callClosed) {
            isShown = false;
            callClosed = true;
            callVideoAdClosed();
        }
        super.destroyAd();

        // Removes the download listener, closes and destroys the SDK ad, then nulls the field so
        // isReady, getChannelObject and getMediaExtraOption see no ad.
        UnifiedInterstitialAD ad = gdtInterstitialAd;
        if (ad != null) {
            ad.setDownloadConfirmListener(null);
            ad.close();
            ad.destroy();
            gdtInterstitialAd = null;
        }
        activityRefArray.clear();
    }

    /**
     * Package prefix used to recognise the SDK's own activity classes in the lifecycle hooks.
     */
    private final String gdtNamePrefix = "com.qq.e.ads";

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);

        // Recording happens only with auto-close on and an ad showing. In full-screen mode only
        // SDK ADActivity classes are counted, while regular mode counts every activity created
        // during the show.
        if (enableAutoClose && isShown) {
            if (isFullScreen && activity instanceof ADActivity && activity.getClass().getName().startsWith(gdtNamePrefix)) {
                LogFactory.getLogger().i(TAG, () -> "onCreate: " + activity);
                activityRefArray.add(new WeakReference<>(activity));
            } else if (!isFullScreen) {
                activityRefArray.add(new WeakReference<>(activity));
            }
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        try {
            if (enableAutoClose) {
                // Uses the same filter as onCreate and removes the first ref that points to the
                // destroyed activity. Example: a full-screen show creates one ADActivity, and its
                // destruction empties the list and reports the close. A later onADClosed then
                // finds callClosed true and does nothing.
                if (!isFullScreen || (activity instanceof ADActivity && activity.getClass().getName().startsWith(gdtNamePrefix))) {
                    Iterator<WeakReference<Activity>> iterator = activityRefArray.iterator();
                    for (; iterator.hasNext(); ) {
                        WeakReference<Activity> weakRef = iterator.next();
                        if (activity.equals(weakRef.get())) {
                            LogFactory.getLogger().i(TAG, () -> " onDestroy: remove " + activity);
                            iterator.remove();
                            break;
                        }
                    }
                }

                // The emptiness check runs for every destroyed activity, not only tracked ones.
                if (activityRefArray.isEmpty() && isShown && !callClosed) {
                    isShown = false;
                    callClosed = true;
                    callVideoAdClosed();
                }
            }
        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }

        // Runs after the tracking block even when that block threw, because the exception is
        // caught above.
        super.onDestroy(activity);
    }


    @Override
    public void onADReceive() {
        UnifiedInterstitialAD ad = gdtInterstitialAd;
        if (ad != null) {
            // Only bidding type 1 reports the SDK's ECPM as the bid price here. The load itself
            // succeeds later, in onRenderSuccess.
            if (getBiddingType() == 1) {
                int ecpm = ad.getECPM();
                LogFactory.getLogger().i(TAG, () -> "onADReceive() eCpm: " + ecpm);
                callLoadBiddingSuccess(new BidPrice(String.valueOf(ecpm)));
            }
        }
    }

    @Override
    public void onVideoCached() {
        LogFactory.getLogger().i(TAG, () -> "onVideoCached");
    }

    @Override
    public void onNoAD(AdError error) {
        LogFactory.getLogger().i(TAG, () -> "onNoAD: " + (error == null ? "null" : error));
        callLoadFail(new WMAdapterError(error.getErrorCode(), error.getErrorMsg()));
    }

    @Override
    public void onADOpened() {
        LogFactory.getLogger().i(TAG, () -> "onADOpened");
    }


    @Override
    public void onADExposure() {
        LogFactory.getLogger().i(TAG, () -> "onADExposure");
        // SDK exposure is what the framework treats as the ad being shown.
        callVideoAdShow();
    }

    @Override
    public void onADClicked() {
        LogFactory.getLogger().i(TAG, () -> "onADClicked");
        callVideoAdClick();
    }

    @Override
    public void onADLeftApplication() {
        LogFactory.getLogger().i(TAG, () -> "onADLeftApplication");
    }

    @Override
    public void onADClosed() {
        LogFactory.getLogger().i(TAG, () -> "onADClosed");
        // Skipped if the close was already reported through lifecycle tracking or destroyAd.
        if (isShown && !callClosed) {
            isShown = false;
            callClosed = true;
            callVideoAdClosed();
        }
    }

    @Override
    public void onRenderSuccess() {
        LogFactory.getLogger().i(TAG, () -> "onRenderSuccess");
        // Readiness and the download listener are set before callLoadSuccess so that code reacting
        // to success already sees isReady as true.
        callReady = true;
        if (gdtInterstitialAd != null && showDownloadDialog) {
            gdtInterstitialAd.setDownloadConfirmListener(downloadConfirmListenerWrapper);
        }
        callLoadSuccess();
    }

    @Override
    public void onRenderFail() {
        LogFactory.getLogger().i(TAG, () -> "onRenderFail");
        // A render failure after a successful render is reported as a play error. Before that, it
        // is reported as a load failure.
        if (callReady) {
            TBError error = TBError.ERROR_ADN_SHOW.copy();
            error.setMessage(error.getMessage() + "; onRenderFail");
            callVideoAdPlayError(new WMAdapterError(error.getErrorCode(), error.getMessage()));
        } else {
            callLoadFail(new WMAdapterError(TBError.ERROR_ADN_LOAD.getErrorCode(), TBError.ERROR_ADN_LOAD.getMessage() + ": onRenderFail"));
        }
    }

    /**
     * Forwards each SDK download prompt to AdapterProxy.DOWNLOAD_CONFIRM_LISTENER with its own
     * callback. That callback reports the download to the framework once per prompt, even if
     * confirm fires repeatedly, and then relays confirm or cancel to the SDK callback when one was
     * given.
     */
    private final DownloadConfirmListener downloadConfirmListenerWrapper = (activity, scenes, confirmMsg, callback) -> AdapterProxy.DOWNLOAD_CONFIRM_LISTENER.onDownloadConfirm(activity, scenes, confirmMsg, new DownloadConfirmCallBack() {
        private boolean startDownload = false;

        @Override
        public void onConfirm() {
            if (!startDownload) {
                startDownload = true;
                callVideoAdDownload();
            }
            if (callback != null) {
                callback.onConfirm();
            }
        }

        @Override
        public void onCancel() {
            if (callback != null) {
                callback.onCancel();
            }
        }
    });
}
