/*
 * Adapts a full-screen video ad from TTAdSdk to the mediation layer's interstitial adapter. loadAd
 * builds an AdSlot and requests the ad with this object as the listener. The load and cache
 * callbacks store the ad and report success or a bid price. showAd plays the ad, and the ad's
 * interaction callbacks are forwarded as show, click, complete, skip and close events. The fields
 * isShown, callClosed and enableAutoClose, plus the list of proxy activities, are shared by
 * showAd, onCreate, onDestroy, onAdClose and destroyAd so that one close is reported per show even
 * when the ad's own close callback does not arrive.
 */
package com.velrilio.csj;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.pangle.activity.GenerateProxyActivity;
import com.bytedance.pangle.activity.GenerateProxyAppCompatActivity;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomInterstitialAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InterstitialAdAdapter extends WMCustomInterstitialAdapter implements TTAdNative.FullScreenVideoAdListener, TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
    private static final String TAG = "csj.InterstitialAdAdapter";


    /**
     * 自动关闭兼容处理
     * 记录广告展示期间创建的渠道中转页 Activity，中转页全部销毁后补发广告关闭回调。
     */
    private final ArrayList<WeakReference<Activity>> activityRefArray = new ArrayList<>();


    /**
     * Set only by onFullScreenVideoAdLoad with a non-null ad and cleared by destroyAd. Other
     * methods copy it to a local before use so the null check and the call see the same reference.
     */
    private TTFullScreenVideoAd ttFullScreenVideoAd;
    private String placementId;
    /**
     * 是否开启自动关闭优化
     */
    private boolean enableAutoClose;
    /**
     * True from showAd until a close is reported; onCreate records proxy activities only while it
     * is set.
     */
    private boolean isShown;
    /**
     * Set once a close has been sent for the current show, so onAdClose, onDestroy and destroyAd
     * together report at most one close per showAd call.
     */
    private boolean callClosed;

    private final String ttNamePrefix = "com.bytedance";

    @Override
    public Object getChannelObject() {
        return ttFullScreenVideoAd;
    }

    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> extraData) {
        try {
            // A non-String placementId or a null extraData throws here; the catch below reports
            // that as load error 142.
            placementId = (String) extraData.get("placementId");
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId);
            // An empty or missing placement id fails the load at once with internal code 141,
            // without calling the SDK.
            if (TextUtils.isEmpty(placementId)) {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(141);
                tbError.setMessage(tbError.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }

            TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);
            //创建广告请求参数AdSlot
            AdSlot.Builder adSlotBuilder = new AdSlot.Builder()
                    .setCodeId(placementId)
                    .setSupportDeepLink(true)
                    .setUserID("");

            // Only a templateType of null, "" or "0" gets the 500x500 express size; any other
            // value, for example "1", leaves the size unset.
            Object templateType = extraData.get("templateType");
            //未指定模板类型时设置默认的渲染尺寸
            if (templateType != null && !templateType.equals("") && !templateType.equals("0")) {
            } else {
                adSlotBuilder.setExpressViewAcceptedSize(500,500);
            }

            // With bidding type 0 the string from getHbResponseStr() is attached to the slot;
            // other types load without it.
            if (getBiddingType() == 0) {
                adSlotBuilder.withBid(getHbResponseStr());
            }
            AdSlot adSlot = adSlotBuilder.build();

            //请求广告，结果通过本类的回调处理
            adNative.loadFullScreenVideoAd(adSlot, this);
        } catch (Throwable throwable) {
            if (LogFactory.getLogger().isDebug()) {
                throwable.printStackTrace();
            }
            // Any throw while preparing or starting the load becomes load error 142, with the
            // exception message appended.
            TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(142);
            tbError.setMessage(tbError.getMessage() + ": " + "调用三方 load 方法异常崩溃: " + throwable.getMessage());
            callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        // True as soon as a loaded ad is stored, without waiting for the cache callback; destroyAd
        // makes it false again.
        if (ttFullScreenVideoAd != null) {
            return true;
        }
        return false;
    }

    /**
     * 获取竞价所需的 BidToken。
     */
    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra, Map<String, Object> extraData) {
        // Uses the same AdapterProxy helper as NativeAdAdapter.
        return AdapterProxy.getBiddingToken(context, localExtra, extraData);
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        // Without a loaded ad this falls back to the base class's options; with one it passes the
        // ad's media extra info to AdapterProxy.getRequestId.
        TTFullScreenVideoAd tempAd = ttFullScreenVideoAd;
        if (tempAd != null) {
            Map<String, Object> mediaExtraInfo = tempAd.getMediaExtraInfo();
            return AdapterProxy.getRequestId(mediaExtraInfo);
        }
        return super.getMediaExtraOption();
    }

    /**
     * 将竞价结果通知给渠道广告
     */
    @Override
    public void notifyBiddingResult(WMBidResult result) {
        LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + result.isWin + ":" + result.winEcpm);
        try {
            // AdapterProxy decides from the result whether win or loss is invoked. Each callback
            // re-reads the field and does nothing if the ad was destroyed in the meantime.
            AdapterProxy.notifyBiddingResult(result, new BidResultCallback() {
                @Override
                public void win(Double secondPrice) {
                    TTFullScreenVideoAd tempAd = ttFullScreenVideoAd;
                    if (tempAd == null) return;
                    tempAd.win(secondPrice);
                }

                @Override
                public void loss(Double winPrice, String lossReason, String lossWinnerAdn) {
                    TTFullScreenVideoAd tempAd = ttFullScreenVideoAd;
                    if (tempAd == null) return;
                    tempAd.loss(winPrice, lossReason, lossWinnerAdn);
                }
            });
        } catch (Throwable throwable) {
            // Failures are only printed when the logger is in debug mode; no error is reported
            // upward for bidding notifications.
            if (LogFactory.getLogger().isDebug()) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * 自动关闭兼容处理
     * 每次展示时根据 auto_close_callback 参数决定是否开启自动关闭功能，并重置展示状态。
     * 以 callClosed 辅助判断是否已经上报，防止重复上报
     * isShown 辅助判断是否处于一次展示中
     */
    @Override
    public void showAd(final Activity activity, HashMap<String, String> localExtra, Map<String, Object> extraData) {
        try {
            LogFactory.getLogger().i(TAG, () -> "showAd: " + placementId);

            TTFullScreenVideoAd tempAd = ttFullScreenVideoAd;
            if (isReady() && tempAd != null) {
                // enableAutoClose changes only when the key is present, so a show without the key
                // keeps the setting of the previous show.
                if (extraData.containsKey("auto_close_callback")) {
                    enableAutoClose = "1".equals(extraData.get("auto_close_callback"));
                }
                // With bidding type 1 the eCpm extra is set on the ad as its price, for example
                // "12.5" becomes 12.5. A non-String or non-numeric value throws, and the show then
                // fails with error 163.
                if (getBiddingType() == 1) {
                    Object eCpm = extraData.get("eCpm");
                    if (eCpm != null) {
                        tempAd.setPrice(Double.parseDouble((String) eCpm));
                    }
                }
                // Reset the per-show state before playback starts, so that proxy activities
                // created by this show are recorded and a close can be sent again.
                isShown = true;
                callClosed = false;
                activityRefArray.clear();
                tempAd.showFullScreenVideoAd(activity);
            } else {
                // Showing before a successful load reports a not-ready play error instead of
                // throwing.
                TBError tbError = TBError.ERROR_ADN_NOT_READY.copy();
                callVideoAdPlayError(new WMAdapterError(tbError.getErrorCode(), tbError.getMessage()));
            }
        } catch (Throwable throwable) {
            if (LogFactory.getLogger().isDebug()) {
                throwable.printStackTrace();
            }
            // Exceptions from the show path become play error 163. The exception message is kept
            // as the internal message, and the internal code is passed as a string.
            TBError tbError = TBError.ERROR_ADN_SHOW.copy();
            tbError.setInternalCode(163);
            tbError.setMessage(tbError.getMessage() + "; " + "渠道展示崩溃异常");
            tbError.setInternalMsg(throwable.getMessage());
            callVideoAdPlayError(new WMAdapterError(tbError.getErrorCode(), String.valueOf(tbError.getInternalCode()), tbError.getMessage()));
        }
    }

    /**
     * When auto-close is on and a show is still open, the pending close is sent before teardown.
     * Only then are the listeners detached and the ad dropped.
     */
    @Override
    public void destroyAd() {
        // 兼容自动关闭
        if (enableAutoClose && isShown && !callClosed) {
            isShown = false;
            callClosed = true;
            callVideoAdClosed();
        }

        super.destroyAd();
        TTFullScreenVideoAd tempAd = ttFullScreenVideoAd;
        if (tempAd != null) {
            // After this, SDK callbacks for this ad no longer reach the interaction or download
            // handlers.
            tempAd.setFullScreenVideoAdInteractionListener(null);
            tempAd.setDownloadListener(null);
            ttFullScreenVideoAd = null;
        }

        // 兼容自动关闭
        activityRefArray.clear();
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        // Only proxy activities created while a show is open with auto-close on are tracked. They
        // are held weakly so the list does not keep them alive.
        try {
            // 兼容自动关闭
            if (enableAutoClose && isShown && (activity instanceof GenerateProxyActivity || activity instanceof GenerateProxyAppCompatActivity)) {
                LogFactory.getLogger().i(TAG, () -> "onCreate: " + activity);
                activityRefArray.add(new WeakReference<>(activity));
            }

        } catch (Throwable th) {
            if (LogFactory.getLogger().isDebug()) {
                th.printStackTrace();
            }
        }
    }

    /**
     * 自动关闭兼容处理
     * 渠道中转 Activity 全部销毁后，需要手动上报 callVideoAdClosed()
     */
    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        try {
            // 兼容自动关闭
            if (enableAutoClose && (activity instanceof GenerateProxyActivity || activity instanceof GenerateProxyAppCompatActivity)) {
                // Removes the first entry referring to this activity; an entry whose referent has
                // been collected returns null from get() and never matches.
                Iterator<WeakReference<Activity>> activityWeakReferenceIterator = activityRefArray.iterator();
                while (activityWeakReferenceIterator.hasNext()) {
                    if (activity.equals(activityWeakReferenceIterator.next().get())) {
                        LogFactory.getLogger().i(TAG, () -> " onDestroy: remove " + activity);
                        activityWeakReferenceIterator.remove();
                        break;
                    }
                }
                // 中转页已全部销毁且本次展示尚未上报关闭
                if (activityRefArray.isEmpty() && isShown && !callClosed) {
                    // Example: a show that opened two proxy activities holds two entries. The
                    // first onDestroy leaves one and reports nothing; the second empties the list
                    // and sends the close once. A proxy activity destroyed while the list is
                    // already empty also triggers the close if a show is still open.
                    isShown = false;
                    callClosed = true;
                    callVideoAdClosed();
                }
            }
        } catch (Throwable th) {
            if (LogFactory.getLogger().isDebug()) {
                th.printStackTrace();
            }
        }
    }

    @Override
    public void onError(int code, String message) {
        LogFactory.getLogger().i(TAG, () -> "onError: " + code + "; " + message);
        // SDK load errors keep the SDK's code; AdapterProxy.getReason derives the second field
        // from the message.
        callLoadFail(new WMAdapterError(code, AdapterProxy.getReason(message), message));
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
        LogFactory.getLogger().i(TAG, () -> "onFullScreenVideoAdLoad: " + (ad == null ? "null" : ad));
        // A load callback with a null ad is treated as load failure 143.
        if (ad == null) {
            TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(143);
            tbError.setMessage(tbError.getMessage() + ": " + "143");
            callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
            return;
        }
        // The ad is stored and this adapter registered as its interaction listener before any
        // success is reported, so isReady is already true when success arrives.
        ttFullScreenVideoAd = ad;
        //设置广告互动监听回调
        ttFullScreenVideoAd.setFullScreenVideoAdInteractionListener(this);
        ad.setDownloadListener(new TTAppDownloadListener() {
            // Per-listener flag, so the download event is reported once for each loaded ad however
            // often onDownloadActive is called.
            private boolean startDownload = false;

            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                if (!startDownload) {
                    LogFactory.getLogger().i(TAG, () -> "onDownloadActive");
                    startDownload = true;

                    callVideoAdDownload();
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            }

            @Override
            public void onInstalled(String fileName, String appName) {
            }
        });

        // With bidding type 1 the price from the ad's media extra info becomes the bid, and a
        // missing map or key bids "0". Example: {price=350} gives BidPrice("350").
        if (getBiddingType() == 1) {
            Map<String, Object> mediaExtraInfo = ad.getMediaExtraInfo();
            String price = "0";
            if (mediaExtraInfo != null) {
                Object priceValue = mediaExtraInfo.get("price");
                if (priceValue != null) {
                    price = String.valueOf(priceValue);
                }
            }
            callLoadBiddingSuccess(new BidPrice(price));
        }
        // Fill type 1 reports success here; fill type 0 waits for onFullScreenVideoCached instead.
        // Other values report no success from either callback.
        if (getFillType() == 1) {
            LogFactory.getLogger().i(TAG, () -> "onFullScreenVideoAdLoad callLoadSuccess");
            callLoadSuccess();
        }
    }

    @Override
    public void onFullScreenVideoCached() {
        // The no-argument cache callback only logs; success comes from the overload that receives
        // the ad.
        LogFactory.getLogger().i(TAG, () -> "onFullScreenVideoCached");
    }

    @Override
    public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
        LogFactory.getLogger().i(TAG, () -> "onFullScreenVideoCached: " + (ad == null ? "null" : ad));
        if (getFillType() == 0) {
            LogFactory.getLogger().i(TAG, () -> "onFullScreenVideoCached callLoadSuccess");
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
        // Unlike the other close paths, this one does not depend on enableAutoClose. The flags
        // still keep it from repeating a close already sent by onDestroy or destroyAd.
        LogFactory.getLogger().i(TAG, () -> "onAdClose");

        // 自动关闭兼容处理
        if (isShown && !callClosed) {
            isShown = false;
            callClosed = true;
            callVideoAdClosed();
        }
    }

    /**
     * Completion and skip are forwarded as separate events; neither ends the show state, so a
     * close can still follow.
     */
    @Override
    public void onVideoComplete() {
        LogFactory.getLogger().i(TAG, () -> "onVideoComplete");
        callVideoAdPlayComplete();
    }

    @Override
    public void onSkippedVideo() {
        LogFactory.getLogger().i(TAG, () -> "onSkippedVideo");
        callVideoAdSkipped();
    }
}
