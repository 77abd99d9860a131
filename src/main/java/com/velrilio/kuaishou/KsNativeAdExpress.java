/*
 * Loads Kuaishou config feed ads into the shared native ad list, sized by the caller's requested
 * width and with sound set from server extras. loadAd works out the width and the sound flag, then
 * starts the request with this object as the FeedAdListener. onFeedAdLoad applies the sound flag
 * to each returned ad and wraps it in a KsNativeExpressAdData. Bid notification and media extras
 * read the wrapped ads, so they only act after a load has filled the list.
 */
package com.velrilio.kuaishou;

import android.content.Context;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsAdVideoPlayConfig;
import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.model.AdExposureFailedReason;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.UIUtils;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.models.WMBidResult;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class KsNativeAdExpress extends KsNativeAd implements KsLoadManager.FeedAdListener {
    private static final String TAG = "kuaishou." + KsNativeAdExpress.class.getSimpleName();

    private WeakReference<Context> contextRef;
    /**
     * Set in loadAd and read in onFeedAdLoad, so each load's ads get that load's sound setting.
     */
    private boolean enableSound;

    public KsNativeAdExpress(WMCustomNativeAdapter adapter, AdListener listener) {
        super(adapter, listener);
    }

    @Override
    public void loadAd(KsScene.Builder sceneBuilder, Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        nativeAdDataList.clear();

        // Default width, used when no width is given, when the width is 0, or when reading the
        // extras throws.
        int width = 1020;
        //控制宽度与声音属性
        try {
            int adWidth = 1020;
            Object widthObj = localExtra.get("ad_key_width");
            if (null != widthObj) {
                // ad_key_width is expected to be an Integer in dp. A value of another type throws
                // here, and the catch below keeps the width at 1020. For example, 360 dp is
                // converted to pixels by dp2px for the context.
                int widthDp = (int) widthObj;
                if (widthDp != 0) {
                    adWidth = UIUtils.dp2px(context, widthDp);
                }
            }

            Object autoPlayMuted = serverExtra.get("autoPlayMuted");
            // Sound is on only when autoPlayMuted is exactly the string "0". Null, "1" or any
            // other value keeps it muted.
            enableSound = "0".equals(autoPlayMuted);
            // Width is assigned only after every step has succeeded, so a failure leaves the
            // default in place.
            width = adWidth;
        } catch (Exception ignore) {
            enableSound = false;
        }

        sceneBuilder.width(width);

        contextRef = new WeakReference<>(context);
        // The width has to be on the builder before build(), because the built scene is what the
        // request carries.
        KsAdSDK.getLoadManager().loadConfigFeedAd(sceneBuilder.build(), this);
    }

    @Override
    public void notifyBiddingResult(WMBidResult bidResult) {
        if (nativeAdDataList == null || nativeAdDataList.isEmpty()) return;

        // Every loaded ad gets the same win or loss notification. The loop stops at the first
        // wrapper whose origin ad is null.
        for (int i = 0; i < nativeAdDataList.size(); i++) {

            final KsFeedAd ksFeedAd = (KsFeedAd) ((KsNativeExpressAdData) nativeAdDataList.get(i)).getOriginNativeAdData();
            if (ksFeedAd == null) {
                return;
            }

            AdapterProxy.notifyBiddingResult(bidResult, new AdapterProxy.BidResultCallback() {
                @Override
                public void onWin(long winEcpm, long secondPrice) {
                    ksFeedAd.setBidEcpm(winEcpm, secondPrice);
                }

                @Override
                public void onLose(int code, AdExposureFailedReason reason) {
                    ksFeedAd.reportAdExposureFailed(code, reason);
                }
            });
        }
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            // Extra info comes from the first ad only, passed through AdapterProxy.getRequestId.
            KsFeedAd ksFeedAd = (KsFeedAd) ((KsNativeExpressAdData) nativeAdDataList.get(0)).getOriginNativeAdData();
            return AdapterProxy.getRequestId(ksFeedAd.getMediaExtraInfo());
        } else {
            return Collections.emptyMap();
        }
    }

    @Override
    public void destroyAd() {
        super.destroyAd();

        if (contextRef != null) {
            contextRef.clear();
            contextRef = null;
        }
    }

    @Override
    public void onError(int code, String msg) {
        LogFactory.getLogger().i(TAG, () -> "onError: " + code + "; " + msg);
        if (null != listener) {
            listener.onNativeAdFailToLoad(new WMAdapterError(code, msg));
        }
    }

    @Override
    public void onFeedAdLoad(List<KsFeedAd> list) {
        LogFactory.getLogger().i(TAG, () -> "onFeedAdLoad: " + (list == null ? "null" : list.size()));
        AdListener listener = this.listener;
        if (null != list && !list.isEmpty()) {
            // The reported bid is the first nonzero eCPM in list order, so ads with eCPM 0 and 120
            // give "120". Null entries are skipped.
            int bidEcpm = 0;
            for (int i = 0; i < list.size(); i++) {
                final KsFeedAd ksFeedAd = list.get(i);
                if (ksFeedAd != null) {

                    if (bidEcpm == 0) {
                        bidEcpm = ksFeedAd.getECPM();
                    }

                    ksFeedAd.setBidEcpm(ksFeedAd.getECPM(), 0L);
                    // Each ad gets the sound flag chosen in loadAd before it is wrapped.
                    ksFeedAd.setVideoPlayConfig(new KsAdVideoPlayConfig.Builder().
                            videoSoundEnable(enableSound) // 是否有声播放
                            .dataFlowAutoStart(true) // 非WiFi环境下自动开始播放
                            .build());

                    Context context = (contextRef != null ? contextRef.get() : null);
                    KsNativeExpressAdData ksNativeExpressAdData = new KsNativeExpressAdData(context, ksFeedAd);
                    nativeAdDataList.add(ksNativeExpressAdData);
                }
            }
            if (null != listener) {
                listener.onNativeAdLoadSuccess(nativeAdDataList, String.valueOf(bidEcpm));
            }
        } else {
            // A null or empty list becomes a load failure built from a copy of ERROR_ADN_LOAD with
            // internal code 143, with 143 also appended to the message.
            if (null != listener) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(143);
                error.setMessage(error.getMessage() + ": 143");
                listener.onNativeAdFailToLoad(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            }
        }
    }
}
