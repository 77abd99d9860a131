/*
 * Loads a Kuaishou native ad for the WindMill mediation layer. loadAd reads and trims the
 * placement id, picks a wrapper from the native ad type and subtype, builds a KsScene with bidding
 * and sensor settings, and hands the load to that wrapper. Each failure before the hand-off is
 * reported through callLoadFail with its own internal code. The wrapper reports back through the
 * AdListener methods here, which turn a result into bidding and load callbacks. Readiness, bidding
 * results and extra options are delegated to the wrapper while it exists, and destroyAd releases
 * it.
 */
package com.velrilio.kuaishou;

import android.content.Context;
import android.text.TextUtils;

import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.model.NativeAdExtraData;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.List;
import java.util.Map;

public class NativeAdAdapter extends WMCustomNativeAdapter implements KsNativeAd.AdListener {

    private static final String TAG = "kuaishou." + NativeAdAdapter.class.getSimpleName();
    /**
     * Set on each loadAd from extra, with a trailing L or l removed.
     */
    private String placementId;

    /**
     * Null until loadAd picks a supported wrapper, and again after destroyAd; the delegating
     * methods check it.
     */
    private KsNativeAd ksNativeAd;

    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> extra) {
        try {
            // extra must hold a String under placementId; a missing value throws in endsWith and
            // is reported by the catch block with code 142 rather than 141. Trimming turns
            // "12345L" into "12345", and a lone "L" into an empty string that the next check
            // rejects.
            placementId = (String) extra.get("placementId");
            if (placementId.endsWith("L") || placementId.endsWith("l")) {
                placementId = placementId.substring(0, placementId.length() - 1);
            }

            int subType = getNativeSubType();
            int nativeAdType = getNativeAdType();
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId + "; " + subType + "; " + nativeAdType);

            if (TextUtils.isEmpty(placementId)) {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(141);
                tbError.setMessage(tbError.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }

            // Type 0 with subtype 1 or 2, and type 1, each pick a wrapper, passing this as both
            // adapter and listener. Other combinations assign nothing, and the check below reports
            // that with code 144.
            if (nativeAdType == 0) {
                if (subType == 1) {
                    ksNativeAd = new KsNativeAdExpress(this, this);
                } else if (subType == 2) {
                    ksNativeAd = new KsNativeAdDraw(this, this);
                }
            } else if (nativeAdType == 1) {
                ksNativeAd = new KsNativeAdUnified(this, this);
            }

            if (ksNativeAd == null) {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(144);
                tbError.setMessage(tbError.getMessage() + ": 下发广告位子类型不支持");
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }

            // parseLong turns the trimmed id into the numeric scene id.
            final KsScene.Builder builder = new KsScene.Builder(NumberUtils.parseLong(placementId));
            // Bidding type 0 asks for one ad and passes the header-bidding response; any other
            // type asks for getAdCount ads.
            if (getBiddingType() == 0) {
                builder.adNum(1);
                builder.setBidResponseV2(getHbResponseStr());
            } else {
                builder.adNum(getAdCount());
            }

            WMAdConfig adConfig = WindMillAd.sharedAds().getAdConfig();
            // Without a config or controller, the scene keeps the SDK's default sensor and shake
            // settings. When sensors are off, sensor type -1 is set and shake is disabled.
            if (adConfig != null && adConfig.getCustomController() != null) {
                final WMCustomController controller = adConfig.getCustomController();
                boolean canUseSensor = controller.isCanUseSensor();
                LogFactory.getDebugger().d(TAG, () ->  "setSensorStatus: " + controller.isCanUseSensor());
                if (!canUseSensor) {
                    builder.setSensorType(-1);
                }

                NativeAdExtraData nativeAdExtraData = new NativeAdExtraData();
                nativeAdExtraData.setEnableShake(canUseSensor);
                builder.setNativeAdExtraData(nativeAdExtraData);
            }

            ksNativeAd.loadAd(builder, context, localExtra, extra);
        } catch (Throwable e) {
            TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(142);
            tbError.setMessage(tbError.getMessage() + ": 调用三方 load 方法异常崩溃: " + e.getMessage());
            callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
        }
    }

    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtraParams, Map<String, Object> extras) {
        return AdapterProxy.getBiddingToken(context, localExtraParams, extras);
    }

    @Override
    public boolean isReady() {
        return ksNativeAd != null && ksNativeAd.isReady();
    }

    @Override
    public void notifyBiddingResult(WMBidResult bidResult) {
        // Any exception is swallowed; its stack trace is printed only when debug logging is on.
        try {
            LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + bidResult.isWin + ":" + bidResult.winEcpm);
            if (ksNativeAd != null && bidResult != null) {
                ksNativeAd.notifyBiddingResult(bidResult);
            }
        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        if (ksNativeAd != null) {
            return ksNativeAd.getMediaExtraOption();
        }

        return super.getMediaExtraOption();
    }



    @Override
    public Object getChannelObject() {
        if (ksNativeAd != null) {
            ksNativeAd.getChannelObject();
        }

        return super.getChannelObject();
    }

    @SuppressWarnings("all")
    @Override
    public void destroyAd() {
        super.destroyAd();

        if (ksNativeAd != null) {
            ksNativeAd.destroyAd();
            ksNativeAd = null;
        }
    }

    /**
     * Always false, whichever wrapper was chosen.
     */
    @Override
    public boolean isExpressRender() {
        return false;
    }

    /**
     * In bidding type 1, the price is reported from the ecpm string before the ads are delivered;
     * other types only deliver the list.
     */
    @Override
    public void onNativeAdLoadSuccess(List<WMCustomNativeAdData> list, String ecpm) {
        LogFactory.getLogger().i(TAG, () -> "onNativeAdLoadSuccess: " + ecpm);
        if (getBiddingType() == 1) {
            callLoadBiddingSuccess(new BidPrice(ecpm));
        }

        callLoadSuccess(list);
    }

    /**
     * Load failures from the wrapper pass straight to the base class unchanged.
     */
    @Override
    public void onNativeAdFailToLoad(WMAdapterError error) {
        LogFactory.getLogger().i(TAG, () -> "onNativeAdFailToLoad:" + error);
        callLoadFail(error);
    }
}
