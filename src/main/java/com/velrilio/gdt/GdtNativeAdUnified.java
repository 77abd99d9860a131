/*
 * Loads self-rendered (unified) native ads from the GDT SDK, optionally as draw ads, and reports
 * results to the mediation adapter's listener. loadAd creates a NativeUnifiedAD, and
 * setVideoOption stores the download-dialog flag and autoplay settings from server extras before
 * loadData is called. onADLoaded later hands those stored values to each GdtNativeUnifiedAdData
 * wrapper, so they must be set first. Loaded wrappers live in the inherited nativeAdDataList,
 * which getMediaExtraOption reads to find a request id.
 */
package com.velrilio.gdt;

import android.content.Context;
import android.text.TextUtils;

import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.util.AdError;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GdtNativeAdUnified extends GdtNativeAd implements NativeADUnifiedListener {

    private static final String TAG = "gdt.GdtNativeAdUnified";
    private NativeUnifiedAD nativeUnifiedAD;
    /**
     * Set from server extras in setVideoOption and passed unchanged to each wrapper built in
     * onADLoaded, together with the other two settings below.
     */
    private String autoPlayPolicy;
    private String autoPlayMuted;
    private String detailPageMuted;
    /**
     * Fixed when the object is built, and given to every wrapper to mark it as a draw ad or not.
     */
    private final boolean isDraw;

    public GdtNativeAdUnified(WMCustomNativeAdapter nativeAdapter, AdListener listener, boolean nativeDraw) {
        super(nativeAdapter, listener);
        this.isDraw = nativeDraw;
    }

    @Override
    public void loadAd(Context context, String unitId, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        if (null == nativeAdapter) {
            return;
        }
        try {
            nativeAdDataList.clear();
            showDownloadDialog = false;

            // Bidding type 0 passes the adapter's header-bidding response string to the
            // constructor; any other type loads without it.
            if (nativeAdapter.getBiddingType() == 0) {
                //Use Header Bidding Method
                nativeUnifiedAD = new NativeUnifiedAD(context, unitId, this, nativeAdapter.getHbResponseStr());
            } else {
                nativeUnifiedAD = new NativeUnifiedAD(context, unitId, this);
            }

            // Runs before loadData so the fields read in onADLoaded are already filled when the
            // SDK calls back.
            setVideoOption(nativeUnifiedAD, serverExtra);
            LoadAdParams loadAdParams = GdtUtil.getLoadAdParams(this.getClass(), serverExtra);
            if (loadAdParams != null) {
                // Load params go directly into loadData here, with the adapter's ad count as the
                // number requested.
                nativeUnifiedAD.loadData(nativeAdapter.getAdCount(), loadAdParams);
            } else {
                nativeUnifiedAD.loadData(nativeAdapter.getAdCount());
            }

        } catch (Throwable e) {
            // Any Throwable is reported as a load failure with internal code 142, including a
            // ClassCastException from a non-String setting in setVideoOption.
            if (null != listener) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(142);
                error.setMessage(error.getMessage() + ": 调用三方 load 方法异常崩溃: " + e.getMessage());
                listener.onNativeAdFailToLoad(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            }
        }
    }

    /**
     * Unlike the express path, no VideoOption is built here; the autoplay values are kept as raw
     * strings for the wrappers.
     */
    private void setVideoOption(NativeUnifiedAD adManager, Map<String, Object> serverExtra) {
        if (serverExtra == null) {
            return;
        }

        Object showDownloadDialogStr = serverExtra.get("showDownloadDialog");
        if (showDownloadDialogStr != null && showDownloadDialogStr.equals("1")) {
            showDownloadDialog = true;
        } else {
            showDownloadDialog = false;
        }

        Object minVideoDuration = serverExtra.get("minVideoDuration");
        Object maxVideoDuration = serverExtra.get("maxVideoDuration");

        // Same limits as the express loader: minimums below 5 and maximums above 60 are ignored. A
        // value that makes parsing throw sets 5 or 60 instead.
        if (minVideoDuration != null && !TextUtils.isEmpty(minVideoDuration.toString())) {
            try {
                int duration = NumberUtils.parseInt(minVideoDuration);
                if (duration >= 5) {
                    adManager.setMinVideoDuration(NumberUtils.parseInt(minVideoDuration));
                }
            } catch (Exception e) {
                adManager.setMinVideoDuration(5);
            }
        }
        if (maxVideoDuration != null && !TextUtils.isEmpty(maxVideoDuration.toString())) {
            try {
                int duration = NumberUtils.parseInt(maxVideoDuration);
                if (duration <= 60) {
                    adManager.setMaxVideoDuration(NumberUtils.parseInt(maxVideoDuration));
                }
            } catch (Exception e) {
                adManager.setMaxVideoDuration(60);
            }
        }
        // Plain String casts: a non-String value throws and fails the load, and a missing key
        // stores null.
        autoPlayPolicy = (String) serverExtra.get("autoPlayPolicy");
        autoPlayMuted = (String) serverExtra.get("autoPlayMuted");
        detailPageMuted = (String) serverExtra.get("detailPageMuted");
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        // Only the first wrapper's SDK object is consulted; its extra info is passed to
        // AdapterProxy.getRequestId.
        if (!getNativeAdDataList().isEmpty()) {
            GdtNativeUnifiedAdData adData = (GdtNativeUnifiedAdData) getNativeAdDataList().get(0);

            NativeUnifiedADData ad = adData != null ? (NativeUnifiedADData) adData.getOriginNativeAdData() : null;

            if (ad != null) {
                return AdapterProxy.getRequestId(ad.getExtraInfo());
            }
        }
        return Collections.emptyMap();
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        if (nativeUnifiedAD != null) {
            nativeUnifiedAD = null;
        }
    }

    @Override
    public void onADLoaded(List<NativeUnifiedADData> list) {
        LogFactory.getLogger().i(TAG, () -> "onADLoaded: " + (list == null ? "null" : list.size()));
        AdListener listener = this.listener;
        // A null or empty list fails the load with internal code 143 and skips all wrapping.
        if (list == null || list.isEmpty()) {
            if (null != listener) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(143);
                error.setMessage(error.getMessage() + ": 加载回调的参数广告对象/列表为空");
                listener.onNativeAdFailToLoad(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            }
            return;
        }
        int ecpm = 0;
        for (int i = 0; i < list.size(); i++) {
            NativeUnifiedADData nativeUnifiedADData = list.get(i);
            // Null entries are skipped, so a list holding only nulls reaches the failure branch
            // below with the same code 143.
            if (nativeUnifiedADData != null) {
                if (showDownloadDialog) {
                    nativeUnifiedADData.setDownloadConfirmListener(AdapterProxy.DOWNLOAD_CONFIRM_LISTENER);
                }
                GdtNativeUnifiedAdData adapterAdData = new GdtNativeUnifiedAdData(nativeUnifiedADData, isDraw, autoPlayPolicy, autoPlayMuted, detailPageMuted);
                nativeAdDataList.add(adapterAdData);
                // Keeps the first non-zero eCPM among non-null ads, e.g. 0, 50, 70 gives 50.
                if (ecpm == 0) {
                    ecpm = nativeUnifiedADData.getECPM();
                }
            }
        }
        if (nativeAdDataList.isEmpty()) {
            if (null != listener) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(143);
                error.setMessage(error.getMessage() + ": 加载回调的参数广告对象/列表为空");
                listener.onNativeAdFailToLoad(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            }
        } else {
            if (null != listener) {
                listener.onNativeAdLoadSuccess(nativeAdDataList, ecpm);
            }
        }

    }

    @Override
    public void onNoAD(AdError error) {
        LogFactory.getLogger().i(TAG, () -> "onNoAD: " + error.getErrorCode() + "; " + error.getErrorMsg());
        if (null != listener) {
            // The SDK's error code is kept, and a detail code is derived from its message by
            // AdapterProxy.getDetailCode.
            listener.onNativeAdFailToLoad(new WMAdapterError(error.getErrorCode(), AdapterProxy.getDetailCode(error.getErrorMsg()), error.getErrorMsg()));
        }
    }
}
