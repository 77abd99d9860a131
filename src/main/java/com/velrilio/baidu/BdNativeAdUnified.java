/*
 * Loads Baidu native feed or portrait-video ads for a mediation adapter and wraps each returned
 * NativeResponse as a BdNativeUnifiedAdData in the inherited nativeAdDataList. loadAd clears that
 * list, builds a BaiduNativeManager and a request, stores extras and a weak context, and registers
 * this object as the SDK listener. onNativeLoad later reads those fields to wrap the results and
 * report success. onNativeFail, onNoAd and an exception thrown during loading all report failure
 * through the AdListener. win, loss and getMediaExtraOption act only on the first wrapped ad, so
 * they do nothing until a load has succeeded.
 */
package com.velrilio.baidu;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.mobads.sdk.api.BaiduNativeManager;
import com.baidu.mobads.sdk.api.NativeResponse;
import com.baidu.mobads.sdk.api.RequestParameters;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.models.BidInfo;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BdNativeAdUnified extends BdNativeAd implements BaiduNativeManager.PortraitVideoAdListener {

    private static final String TAG = "baidu.BdNativeAdUnified";
    /**
     * Set at construction. It chooses loadPortraitVideoAd over loadFeedAd and is passed on to each
     * wrapped ad.
     */
    private boolean isDraw;
    private BaiduNativeManager bdNativeManager;
    /**
     * Held weakly so this adapter does not keep the caller's context alive. onNativeLoad passes
     * null to the ad data once it has been cleared.
     */
    private WeakReference<Context> contextRef;

    /**
     * Raw server strings captured at load and forwarded unchanged to each BdNativeUnifiedAdData.
     * Each is null when its key is absent.
     */
    private String autoPlayMuted;
    private String downloadDialog;

    public BdNativeAdUnified(WMCustomNativeAdapter adapter, AdListener listener) {
        // Defaults to non-draw mode, which means feed ad loading.
        this(adapter, listener, false);
    }

    public BdNativeAdUnified(WMCustomNativeAdapter adapter, AdListener listener, boolean isDraw) {
        super(adapter, listener);
        this.isDraw = isDraw;
    }

    @Override
    public void loadAd(Context context, String placementId, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        // Read once into a local. Without an adapter there is no bid info or floor to read, so the
        // load is skipped and no listener callback fires.
        final WMCustomNativeAdapter adapter = this.nativeAdapter;
        if (adapter == null) {
            return;
        }
        try {
            // onNativeLoad only appends, so clearing first keeps ads from an earlier load on this
            // instance out of the new results.
            nativeAdDataList.clear();
            BaiduNativeManager bdNativeManager = new BaiduNativeManager(context, placementId);
            this.bdNativeManager = bdNativeManager;
            RequestParameters.Builder builder = new RequestParameters.Builder();
            builder.downloadAppConfirmPolicy(1);

            // When a previous auction left bid info, its fields are attached to the request as
            // custom extensions under single-letter keys.
            BidInfo bidInfo = adapter.getLastBidInfo();
            if (bidInfo != null) {
                LogFactory.getLogger().d(TAG, () -> "bidInfo: " + bidInfo);
                builder.addCustExt("A", bidInfo.getWinner())
                        .addCustExt("B", bidInfo.getECpm())
                        .addCustExt("C", bidInfo.getBidType())
                        .addCustExt("S", bidInfo.getExposureStatus())
                        .addCustExt("D", bidInfo.getClickStatus())
                        .addCustExt("H", bidInfo.getFailReason())
                        .addCustExt("I", bidInfo.getSecondPrice())
                        .addCustExt("J", bidInfo.getBidTime())
                        .addCustExt("K", bidInfo.getRequestId());

            }
            // Only a positive floor is passed to the manager. Zero or a negative value leaves the
            // manager unchanged.
            int bidFloor = adapter.getBidFloor();
            if (bidFloor > 0) {
                bdNativeManager.setBidFloor(bidFloor);
            }
            // A non-String value makes the cast throw ClassCastException, and a null serverExtras
            // throws NullPointerException. Both land in the catch below and are reported as load
            // failures.
            autoPlayMuted = (String) serverExtras.get("autoPlayMuted");
            downloadDialog = (String) serverExtras.get("showDownloadDialog");

            // Stored before the load call so that onNativeLoad can hand the context to each
            // wrapped ad.
            contextRef = new WeakReference<>(context);
            if (isDraw) {
                bdNativeManager.loadPortraitVideoAd(builder.build(), this);
            } else {
                bdNativeManager.loadFeedAd(builder.build(), this);
            }
        } catch (Throwable e) {
            AdListener listener = this.listener;
            if (listener != null) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(142);
                error.setMessage(error.getMessage() + ": 调用三方 load 方法异常崩溃: " + e.getMessage());
                listener.onNativeAdFailToLoad(new WMAdapterError(error.getErrorCode(),
                        error.getExtraErrorCode(), error.getMessage()));
            }
        }
    }

    @Override
    public void win(String price, LinkedHashMap<String, Object> map) {
        // Only the first ad's NativeResponse is reported. With no ads loaded, the bid result is
        // dropped.
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            AdapterProxy.win((NativeResponse) nativeAdDataList.get(0).getOriginNativeAdData(),
                    price, map);
        }
    }

    @Override
    public void loss(String price, String reason, LinkedHashMap<String, Object> map) {
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            // The price argument is not forwarded; only the reason and the map go to the loss
            // report.
            AdapterProxy.loss((NativeResponse) nativeAdDataList.get(0).getOriginNativeAdData(),
                    reason, map);
        }
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        try {
            if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
                NativeResponse nativeResponse = (NativeResponse) nativeAdDataList.get(0).getOriginNativeAdData();
                if (nativeResponse != null) {
                    // Returns a single-entry map holding the SDK's request_id when one is present.
                    // Any missing step or caught exception yields Collections.emptyMap(), which is
                    // immutable, so callers must not modify the result.
                    Object requestId = nativeResponse.getAdDataForKey("request_id");
                    if (null != requestId) {
                        Map<String, Object> result = new HashMap<>();
                        result.put("request_id", requestId);
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug())
                e.printStackTrace();
        }
        return Collections.emptyMap();
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        // Only drops the reference; no SDK release call is made here.
        if (bdNativeManager != null) {
            bdNativeManager = null;
        }

        // The reference is cleared and nulled only while its context is still reachable. If the
        // referent was already collected, contextRef stays non-null.
        if (contextRef != null && contextRef.get() != null) {
            contextRef.clear();
            contextRef = null;
        }
    }

    @Override
    public void onAdClick() {
        LogFactory.getLogger().i(TAG, () -> "onAdClick");
        // Forwards the click to the first non-null wrapped ad and stops there, so only one ad
        // receives it even when several were loaded.
        if (nativeAdDataList != null && !nativeAdDataList.isEmpty()) {
            for (int idx = 0; idx < nativeAdDataList.size(); idx++) {
                BdNativeUnifiedAdData adData = (BdNativeUnifiedAdData) nativeAdDataList.get(idx);
                if (adData != null) {
                    adData.onAdClicked();
                    break;
                }
            }
        }
    }

    @Override
    public void onNativeLoad(List<NativeResponse> list) {
        LogFactory.getLogger().i(TAG, () -> "onNativeLoad: " + (list == null ? "null" : list.size()));
        final AdListener listener = this.listener;
        if (list != null && !list.isEmpty()) {
            // The loop keeps the last non-empty value of each field. For example, PECPM values
            // "100", "", "80" give ecpmPrice "80". ecpmLevel stays null if no ad has a level.
            String ecpmLevel = null, ecpmPrice = "";
            for (int index = 0; index < list.size(); index++) {
                NativeResponse nativeResponse = list.get(index);
                BdNativeUnifiedAdData adData = new BdNativeUnifiedAdData(nativeResponse,
                        contextRef == null ? null : contextRef.get(), isDraw,
                        autoPlayMuted, downloadDialog);
                // Ads accumulate in the shared list that win, loss, getMediaExtraOption and
                // onAdClick read.
                nativeAdDataList.add(adData);

                if (!TextUtils.isEmpty(nativeResponse.getECPMLevel())) {
                    ecpmLevel = nativeResponse.getECPMLevel();
                }
                if (!TextUtils.isEmpty(nativeResponse.getPECPM())) {
                    ecpmPrice = nativeResponse.getPECPM();
                }
            }
            if (listener != null) {
                listener.onNativeAdLoadSuccess(nativeAdDataList, ecpmLevel, ecpmPrice);
            }
        } else {
            if (listener != null) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(143);
                error.setMessage(error.getMessage() + ": 加载回调的参数广告对象/列表为空");
                listener.onNativeAdFailToLoad(new WMAdapterError(error.getErrorCode(),
                        error.getExtraErrorCode(), error.getMessage()));
            }
        }
    }

    @Override
    public void onNativeFail(int errorCode, String message, NativeResponse nativeResponse) {
        LogFactory.getLogger().i(TAG, () -> "onNativeFail: " + errorCode + "; " + message
                + "; " + (nativeResponse == null ? "null" : nativeResponse));
        final AdListener listener = this.listener;
        if (listener != null) {
            // The SDK's error code and message are passed through unchanged. onNoAd takes the same
            // path.
            listener.onNativeAdFailToLoad(new WMAdapterError(errorCode, message));
        }
    }

    @Override
    public void onNoAd(int errorCode, String message, NativeResponse nativeResponse) {
        LogFactory.getLogger().i(TAG, () -> "onNoAd: " + errorCode + "; " + message
                + "; " + (nativeResponse == null ? "null" : nativeResponse));
        final AdListener listener = this.listener;
        if (listener != null) {
            listener.onNativeAdFailToLoad(new WMAdapterError(errorCode, message));
        }
    }

    /**
     * Video download and landing-page close events are only logged.
     */
    @Override
    public void onVideoDownloadSuccess() {
        LogFactory.getLogger().i(TAG, () -> "onVideoDownloadSuccess");
    }

    @Override
    public void onVideoDownloadFailed() {
        LogFactory.getLogger().i(TAG, () -> "onVideoDownloadFailed");
    }

    @Override
    public void onLpClosed() {
        LogFactory.getLogger().i(TAG, () -> "onLpClosed");
    }
}
