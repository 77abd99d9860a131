/*
 * Loads Kuaishou draw ads into the shared native ad list and reports the outcome through the
 * AdListener. loadAd keeps a weak reference to the context and starts the request with this object
 * as the DrawAdListener. onDrawAdLoad wraps each returned ad in a KsNativeDrawAdData built with
 * that context. Bid results and media extras are later read back from the wrapped ads, so they
 * only act once a load has filled the list.
 */
package com.velrilio.kuaishou;

import android.content.Context;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsDrawAd;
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

public class KsNativeAdDraw extends KsNativeAd implements KsLoadManager.DrawAdListener {
    private static final String TAG = "kuaishou." + KsNativeAdDraw.class.getSimpleName();

    /**
     * Weak, so a pending load does not keep the caller's Context alive. The wrappers get null if
     * the context has been collected.
     */
    private WeakReference<Context> contextRef;

    public KsNativeAdDraw(WMCustomNativeAdapter adapter, AdListener listener) {
        super(adapter, listener);
    }

    @Override
    public void loadAd(KsScene.Builder sceneBuilder, Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {

        contextRef = new WeakReference<>(context);
        // Cleared before the request so the list holds only ads from this load.
        nativeAdDataList.clear();
        KsAdSDK.getLoadManager().loadDrawAd(sceneBuilder.build(), this);

    }

    @Override
    public void notifyBiddingResult(WMBidResult bidResult) {

        if (nativeAdDataList == null || nativeAdDataList.isEmpty()) return;

        // Each loaded ad receives the same win or loss notification. The loop stops at the first
        // wrapper whose origin ad is null.
        for (int i = 0; i < nativeAdDataList.size(); i++) {

            final KsDrawAd ksDrawAd = (KsDrawAd) ((KsNativeDrawAdData) nativeAdDataList.get(i)).getOriginNativeAdData();
            if (ksDrawAd == null) {
                return;
            }

            AdapterProxy.notifyBiddingResult(bidResult, new AdapterProxy.BidResultCallback() {
                @Override
                public void onWin(long winEcpm, long secondPrice) {
                    ksDrawAd.setBidEcpm(winEcpm, secondPrice);
                }

                @Override
                public void onLose(int code, AdExposureFailedReason reason) {
                    ksDrawAd.reportAdExposureFailed(code, reason);
                }
            });
        }

    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            // Extra info comes from the first ad only, passed through AdapterProxy.getRequestId.
            KsDrawAd ksDrawAd = (KsDrawAd) ((KsNativeDrawAdData) nativeAdDataList.get(0)).getOriginNativeAdData();
            return AdapterProxy.getRequestId(ksDrawAd.getMediaExtraInfo());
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
    public void onDrawAdLoad(List<KsDrawAd> list) {
        LogFactory.getLogger().i(TAG, () -> "onDrawAdLoad: " + (list == null ? "null" : list.size()));
        // Read once into a local for the success and failure calls below.
        AdListener listener = this.listener;
        if (null != list && !list.isEmpty()) {
            // The reported bid is the first nonzero eCPM in list order; for example, ads with eCPM
            // 0, 250 and 300 report "250". It stays "0" if none is nonzero, and null entries are
            // skipped.
            int bidEcpm = 0;
            for (int i = 0; i < list.size(); i++) {
                KsDrawAd ksDrawAd = list.get(i);
                if (ksDrawAd != null) {

                    if (bidEcpm == 0) {
                        bidEcpm = ksDrawAd.getECPM();
                    }

                    // Each ad's own eCPM is set as its bid price, with a second price of 0, before
                    // it is wrapped.
                    ksDrawAd.setBidEcpm(ksDrawAd.getECPM(), 0L);
                    Context context = (contextRef != null ? contextRef.get() : null);
                    KsNativeDrawAdData ksNativeDrawAdData = new KsNativeDrawAdData(context, ksDrawAd);
                    nativeAdDataList.add(ksNativeDrawAdData);
                }
            }
            if (null != listener) {
                listener.onNativeAdLoadSuccess(nativeAdDataList, String.valueOf(bidEcpm));
            }
        } else {
            // A null or empty list becomes a load failure built from a copy of ERROR_ADN_LOAD with
            // internal code 143.
            if (null != listener) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(143);
                error.setMessage(error.getMessage() + ": \u52a0\u8f7d\u56de\u8c03\u7684\u53c2\u6570\u5e7f\u544a\u5bf9\u8c61/\u5217\u8868\u4e3a\u7a7a");
                listener.onNativeAdFailToLoad(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            }
        }

    }
}
