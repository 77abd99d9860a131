/*
 * Loads template-rendered (express) native ads from the GDT SDK for a mediation adapter and passes
 * the SDK's callbacks on to it. loadAd builds a NativeExpressAD sized from local extras and
 * applies load params and video options from server extras. It then requests the adapter's ad
 * count, and the SDK answers on this object as its listener. onADLoaded wraps each returned view
 * in GdtNativeExpressAdData, stores it in the inherited nativeAdDataList and reports success with
 * an eCPM. Render, exposure, click and close callbacks are then forwarded to every stored wrapper.
 */
package com.velrilio.gdt;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.util.AdError;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GdtNativeAdExpress extends GdtNativeAd implements NativeExpressAD.NativeExpressADListener {

    private static final String TAG = "gdt.GdtNativeAdExpress";
    /**
     * Created anew on each loadAd and released in destroyAd.
     */
    private NativeExpressAD nativeExpressAD;

    public GdtNativeAdExpress(WMCustomNativeAdapter nativeAdapter, AdListener listener) {
        super(nativeAdapter, listener);
    }

    @Override
    public void loadAd(Context context, String unitId, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        // Without an adapter there is no bidding type or ad count to use, so the load is dropped
        // and no callback fires.
        if (null == nativeAdapter) {
            return;
        }
        try {
            // Clearing the list and the dialog flag first keeps wrappers and settings from an
            // earlier load out of this load's callbacks.
            nativeAdDataList.clear();
            showDownloadDialog = false;
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (null != localExtra) {
                try {
                    int adWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                    // Values are cast straight to int, so anything but an Integer throws and both
                    // sizes keep their defaults; a zero means default, e.g. width 0 and height 250
                    // give ADSize(MATCH_PARENT, 250).
                    Object objWidth = localExtra.get("ad_key_width");
                    if (null != objWidth) {
                        adWidth = (int) objWidth != 0 ? (int) objWidth : ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    Object objHeight = localExtra.get("ad_key_height");
                    if (null != objHeight) {
                        height = (int) objHeight != 0 ? (int) objHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    // width only takes effect when both sizes were read
                    width = adWidth;
                } catch (Exception e) {
                }
            }

            // Bidding type 0 passes the adapter's header-bidding response string to the
            // constructor; any other type loads without it.
            if (nativeAdapter.getBiddingType() == 0) {
                //Use Header Bidding Method
                nativeExpressAD = new NativeExpressAD(context, new ADSize(width, height), unitId, this, nativeAdapter.getHbResponseStr());
            } else {
                nativeExpressAD = new NativeExpressAD(context, new ADSize(width, height), unitId, this);
            }

            LoadAdParams loadAdParams = GdtUtil.getLoadAdParams(this.getClass(), serverExtra);
            if (loadAdParams != null) {
                nativeExpressAD.setAdParams(loadAdParams);
            }
            // This must run before loadAD because it sets showDownloadDialog, which onADLoaded
            // reads when the SDK answers.
            setVideoOption(nativeExpressAD, serverExtra);
            nativeExpressAD.loadAD(nativeAdapter.getAdCount());
        } catch (Throwable e) {
            // Any Throwable from building or loading is reported as a load failure with internal
            // code 142 instead of reaching the caller; this includes a ClassCastException from a
            // non-text video option.
            if (null != listener) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(142);
                error.setMessage(error.getMessage() + ": 调用三方 load 方法异常崩溃: " + e.getMessage());
                listener.onNativeAdFailToLoad(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            }
        }
    }

    /**
     * Reads download and video settings from server extras. A null map keeps the SDK's video
     * defaults and leaves showDownloadDialog false as loadAd reset it.
     */
    private void setVideoOption(NativeExpressAD adManager, Map<String, Object> serverExtra) {
        if (serverExtra == null) {
            return;
        }
        Object showDownloadDialogStr = serverExtra.get("showDownloadDialog");
        // Only the String "1" turns the confirm dialog on; an Integer 1 is not equal to "1", so it
        // leaves the flag false.
        if (showDownloadDialogStr != null && showDownloadDialogStr.equals("1")) {
            showDownloadDialog = true;
        } else {
            showDownloadDialog = false;
        }

        Object autoPlay = serverExtra.get("autoPlayPolicy");
        Object autoPlayMuted = serverExtra.get("autoPlayMuted");
        Object detailPageMuted = serverExtra.get("detailPageMuted");

        VideoOption.Builder builder = new VideoOption.Builder();
        // Each value is cast to CharSequence, so a non-text value throws out to loadAd's catch. A
        // string other than the three exact names, such as "wifi", leaves the builder's default
        // policy.
        if (!TextUtils.isEmpty((CharSequence) autoPlay)) {
            if (autoPlay.equals("WIFI")) {
                builder.setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI);
            } else if (autoPlay.equals("ALWAYS")) {
                builder.setAutoPlayPolicy(VideoOption.AutoPlayPolicy.ALWAYS);
            } else if (autoPlay.equals("NEVER")) {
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
            //详情页默认播放静音(详情页，自动播放是否有声音)
            if (detailPageMuted.equals("1")) {
                builder.setDetailPageMuted(true);
            } else if (detailPageMuted.equals("0")) {
                builder.setDetailPageMuted(false);
            }
        }
        // The option is applied even when no key matched, which hands the builder's defaults to
        // the SDK.
        adManager.setVideoOption(builder.build());

        Object minVideoDuration = serverExtra.get("minVideoDuration");
        Object maxVideoDuration = serverExtra.get("maxVideoDuration");
        // Values below 5 are ignored, so "3" sets nothing while "8" sets 8. If parsing throws, the
        // minimum falls back to 5.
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
        // Values above 60 are ignored, so "90" sets nothing while "30" sets 30. If parsing throws,
        // the maximum falls back to 60.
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

    }

    /**
     * Returns the first loaded ad's request_id, converting a non-string value to text. The map is
     * empty when the id is missing or blank, and an empty map also comes back when nothing is
     * loaded or a cast or lookup throws.
     */
    @Override
    public Map<String, Object> getMediaExtraOption() {
        try {
            if (!getNativeAdDataList().isEmpty()) {
                Map<String, Object> extraFields = new HashMap<>();
                GdtNativeExpressAdData adData = (GdtNativeExpressAdData) getNativeAdDataList().get(0);
                NativeExpressADView nativeExpressADView = (NativeExpressADView) adData.getOriginNativeAdData();
                if (nativeExpressADView != null) {
                    String requestId = null;
                    Map<String, Object> info = nativeExpressADView.getExtraInfo();
                    if (info != null) {
                        Object requestObject = info.get("request_id");
                        if (requestObject instanceof String) {
                            requestId = (String) requestObject;
                        } else if (requestObject != null) {
                            requestId = requestObject.toString();
                        }
                    }
                    if (!TextUtils.isEmpty(requestId)) {
                        extraFields.put("request_id", requestId);
                    }
                }
                return extraFields;
            }
        } catch (Exception e) {
        }
        return Collections.emptyMap();
    }

    @Override
    public void destroyAd() {
        // The base cleanup runs first; after that the NativeExpressAD reference is dropped, and
        // the next loadAd builds a new one.
        super.destroyAd();
        if (nativeExpressAD != null) {
            nativeExpressAD = null;
        }
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> list) {
        LogFactory.getLogger().i(TAG, () -> "onADLoaded: " + (list == null ? "null" : list.size()));
        AdListener listener = this.listener;
        if (null != list && !list.isEmpty()) {
            // Takes the first non-zero eCPM in list order, e.g. views reporting 0, 120 and 80 give
            // 120; it stays 0 if all report 0.
            int ecpm = 0;
            for (int i = 0; i < list.size(); i++) {
                NativeExpressADView expressADView = list.get(i);
                // Null views are still wrapped and added, so the list reported on success has one
                // entry per item the SDK returned.
                if (expressADView != null && showDownloadDialog) {
                    expressADView.setDownloadConfirmListener(AdapterProxy.DOWNLOAD_CONFIRM_LISTENER);
                }
                GdtNativeExpressAdData adapterAdData = new GdtNativeExpressAdData(expressADView);
                nativeAdDataList.add(adapterAdData);
                if (ecpm == 0 && expressADView != null) {
                    ecpm = expressADView.getECPM();
                }
            }
            if (null != listener) {
                listener.onNativeAdLoadSuccess(nativeAdDataList, ecpm);
            }
        } else {
            // A null or empty list is reported as a load failure with internal code 143.
            if (null != listener) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(143);
                error.setMessage(error.getMessage() + ": 加载回调的参数广告对象/列表为空");
                listener.onNativeAdFailToLoad(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            }
        }

    }

    @Override
    public void onRenderFail(NativeExpressADView adView) {
        LogFactory.getLogger().i(TAG, () -> "onRenderFail: " + adView);
        // Forwarded to every stored wrapper, whatever view the SDK passed in; the same holds for
        // exposure, click and close below.
        if (!nativeAdDataList.isEmpty()) {
            for (int i = 0; i < nativeAdDataList.size(); i++) {
                GdtNativeExpressAdData adapterAdData = (GdtNativeExpressAdData) nativeAdDataList.get(i);
                adapterAdData.onRenderFail();
            }
        }
    }

    @Override
    public void onRenderSuccess(NativeExpressADView adView) {
        LogFactory.getLogger().i(TAG, () -> "onRenderSuccess: " + adView);
        if (!nativeAdDataList.isEmpty()) {
            for (int i = 0; i < nativeAdDataList.size(); i++) {
                GdtNativeExpressAdData adapterAdData = (GdtNativeExpressAdData) nativeAdDataList.get(i);
                adapterAdData.onRenderSuccess();
            }
        }
    }

    @Override
    public void onADExposure(NativeExpressADView adView) {
        LogFactory.getLogger().i(TAG, () -> "onADExposure: " + adView);
        if (!nativeAdDataList.isEmpty()) {
            for (int i = 0; i < nativeAdDataList.size(); i++) {
                GdtNativeExpressAdData adapterAdData = (GdtNativeExpressAdData) nativeAdDataList.get(i);
                adapterAdData.onShow();
            }
        }
    }

    @Override
    public void onADClicked(NativeExpressADView adView) {
        LogFactory.getLogger().i(TAG, () -> "onADClicked: " + adView);
        if (!nativeAdDataList.isEmpty()) {
            for (int i = 0; i < nativeAdDataList.size(); i++) {
                GdtNativeExpressAdData adapterAdData = (GdtNativeExpressAdData) nativeAdDataList.get(i);
                adapterAdData.onClick();
            }
        }
    }

    @Override
    public void onADClosed(NativeExpressADView adView) {
        LogFactory.getLogger().i(TAG, () -> "onADClosed: " + adView);
        if (!nativeAdDataList.isEmpty()) {
            for (int i = 0; i < nativeAdDataList.size(); i++) {
                GdtNativeExpressAdData adapterAdData = (GdtNativeExpressAdData) nativeAdDataList.get(i);
                adapterAdData.onClose();
            }
        }
    }

    @Override
    public void onADLeftApplication(NativeExpressADView adView) {
        // Only logged; no adapter callback exists for leaving the app.
        LogFactory.getLogger().i(TAG, () -> "onADLeftApplication: " + adView);
    }

    @Override
    public void onNoAD(AdError error) {
        LogFactory.getLogger().i(TAG, () -> "onNoAD: " + error.getErrorCode() + "; " + error.getErrorMsg());
        if (null != listener) {
            // The SDK's error code is kept, and a detail code is derived from the error message by
            // AdapterProxy.getDetailCode.
            listener.onNativeAdFailToLoad(new WMAdapterError(error.getErrorCode(), AdapterProxy.getDetailCode(error.getErrorMsg()), error.getErrorMsg()));
        }
    }
}
