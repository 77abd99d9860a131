/*
 * Loads native ads through the Kuaishou SDK load manager and wraps each returned ad in a
 * KsNativeUnifiedAdData for the mediation layer. loadAd stores a weak context and two flags from
 * the server extras, clears earlier results, then starts the request with this object as listener.
 * The SDK then answers through onNativeAdLoad or onError, which report to the AdListener. The
 * flags and context are read in onNativeAdLoad, so loadAd must run first. notifyBiddingResult and
 * getMediaExtraOption only work on the list that a successful load filled.
 */
package com.velrilio.kuaishou;

import android.content.Context;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.model.AdExposureFailedReason;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.models.WMBidResult;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * @des 基础自渲染包类
 */
public class KsNativeAdUnified extends KsNativeAd implements KsLoadManager.NativeAdListener {

    private static final String TAG = "kuaishou" + "." + KsNativeAdUnified.class.getSimpleName();

    /**
     * Held weakly so the adapter does not keep the caller's context alive. onNativeAdLoad may get
     * null from it once the context is collected.
     */
    private WeakReference<Context> contextRef;
    private boolean showDownloadDialog;
    private boolean enableSound;

    public KsNativeAdUnified(WMCustomNativeAdapter adapter, AdListener listener) {
        super(adapter, listener);
    }

    @Override
    public void loadAd(KsScene.Builder sceneBuilder, Context context, Map<String, Object> localExtraMap, Map<String, Object> serverExtraMap) {
        this.contextRef = new WeakReference<>(context);
        // Clearing first keeps a repeated load from mixing in ads from the previous one. In the
        // two flags below, only the exact String "1" enables the dialog and only "0" enables
        // sound. A missing key or a non-String value leaves the flag false. serverExtraMap must
        // not be null.
        nativeAdDataList.clear();
        // 是否显示App下载对话框
        this.showDownloadDialog = "1".equals(serverExtraMap.get("showDownloadDialog"));
        // 视频默认是否播放声音（0：默认播放声音，1：默认静音）
        this.enableSound = "0".equals(serverExtraMap.get("autoPlayMuted"));
        // The result comes back asynchronously to onNativeAdLoad or onError below, because this
        // object is the listener.
        KsAdSDK.getLoadManager().loadNativeAd(sceneBuilder.build(), this);
    }

    /**
     * Each loaded ad gets the outcome through AdapterProxy: a win sets the winning and second
     * price on the SDK ad, and a loss reports the exposure failure with its code and reason. The
     * loop stops at the first entry whose SDK ad is null. The cast is sound because onNativeAdLoad
     * adds only KsNativeUnifiedAdData.
     */
    @Override
    public void notifyBiddingResult(WMBidResult bidResult) {
        if (nativeAdDataList == null || nativeAdDataList.isEmpty()) return;
        for (int i = 0; i < nativeAdDataList.size(); i++) {
            final com.kwad.sdk.api.KsNativeAd ksNativeAd = (com.kwad.sdk.api.KsNativeAd) ((KsNativeUnifiedAdData) nativeAdDataList.get(i)).getOriginNativeAdData();
            if (ksNativeAd == null) return;
            AdapterProxy.notifyBiddingResult(bidResult, new AdapterProxy.BidResultCallback() {

                @Override
                public void onWin(long winEcpm, long secondPrice) {
                    ksNativeAd.setBidEcpm(winEcpm, secondPrice);
                }

                @Override
                public void onLose(int lossCode, AdExposureFailedReason reason) {
                    ksNativeAd.reportAdExposureFailed(lossCode, reason);
                }
            });
        }
    }


    /**
     * Only the first loaded ad's media extra info is used to build the request-id map. The result
     * is an empty map when nothing has loaded.
     */
    @Override
    public Map<String, Object> getMediaExtraOption() {

        if (nativeAdDataList == null || nativeAdDataList.isEmpty()) return Collections.emptyMap();
        KsNativeUnifiedAdData ksNativeUnifiedAdData = (KsNativeUnifiedAdData) nativeAdDataList.get(0);
        com.kwad.sdk.api.KsNativeAd ksNativeAd = (com.kwad.sdk.api.KsNativeAd) ksNativeUnifiedAdData.getOriginNativeAdData();
        return AdapterProxy.getRequestId(ksNativeAd.getMediaExtraInfo());
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        if (contextRef != null) {
            contextRef.clear();
            contextRef = null;
        }
    }

    // 以下是快手sdk的NativeAdListener回调方法
    @Override
    public void onError(int code, String message) {

        // SDK code and message are passed on unchanged.
        LogFactory.getLogger().i(TAG, () -> "onError: " + code + "; " + message);
        if (listener != null) {
            listener.onNativeAdFailToLoad(new WMAdapterError(code, message));
        }
    }

    @Override
    public void onNativeAdLoad(List<com.kwad.sdk.api.KsNativeAd> list) {
        LogFactory.getLogger().i(TAG, () -> "onNativeAdLoad: " + (list == null ? "null" : list.size()));

        // A local copy makes the null check and the later call use the same reference.
        AdListener adListener = listener;

        if (list != null && !list.isEmpty()) {
            // Ends up holding the first non-zero ECPM among the non-null ads. For example, ECPMs
            // [0, 150, 90] report "150". If every entry is null, success is still reported with an
            // empty list and "0".
            int bidEcpm = 0;
            for (int i = 0; i < list.size(); i++) {
                com.kwad.sdk.api.KsNativeAd ksNativeAd = list.get(i);
                if (ksNativeAd != null) {
                    if (bidEcpm == 0) bidEcpm = ksNativeAd.getECPM();
                    // Each ad is bid at its own ECPM with a second price of 0 before it is handed
                    // to mediation.
                    ksNativeAd.setBidEcpm(ksNativeAd.getECPM(), 0);
                    KsNativeUnifiedAdData adData = new KsNativeUnifiedAdData(contextRef != null ? contextRef.get() : null, ksNativeAd, showDownloadDialog, enableSound);
                    nativeAdDataList.add(adData);
                }
            }

            if (adListener != null) {
                adListener.onNativeAdLoadSuccess(nativeAdDataList, String.valueOf(bidEcpm));
            }

        } else {
            if (adListener != null) {
                // copy() keeps the shared ERROR_ADN_LOAD template unchanged while the code and
                // message are set on this instance.
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(143);
                error.setMessage(error.getMessage() + ": 加载回调的参数广告对象/列表为空");
                adListener.onNativeAdFailToLoad(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            }
        }
    }
}
