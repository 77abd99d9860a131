/*
 * Loads Baidu express feed ads through BaiduNativeManager, with this object as the SDK's callback.
 * The manager's callbacks land in onNativeLoad, onNativeFail or onNoAd, each ending in exactly one
 * listener call. A successful load wraps every response in BdNativeExpressAdData in the shared
 * list, and win and loss then report on the first held response through AdapterProxy.
 */
package com.velrilio.baidu;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.mobads.sdk.api.BaiduNativeManager;
import com.baidu.mobads.sdk.api.ExpressResponse;
import com.baidu.mobads.sdk.api.RequestParameters;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves Baidu express feed ads; each loaded response is wrapped in a {@link BdNativeExpressAdData}.
 */
public class BdNativeAdExpress extends BdNativeAd implements BaiduNativeManager.ExpressAdListener {

    private static final String TAG = "baidu.BdNativeAdExpress";

    public BdNativeAdExpress(WMCustomNativeAdapter adapter, AdListener listener) {
        super(adapter, listener);
    }

    @Override
    public void loadAd(Context context, String placementId, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        // Clears the previous load's wrappers so this load's results are not mixed with them.
        try {
            nativeAdDataList.clear();
            BaiduNativeManager manager = new BaiduNativeManager(context, placementId);
            int bidFloor = nativeAdapter.getBidFloor();
            // A floor of zero or below is not sent to the SDK, so the request goes out with no bid
            // floor.
            if (bidFloor > 0) {
                manager.setBidFloor(bidFloor);
            }
            manager.loadExpressAd(new RequestParameters.Builder().downloadAppConfirmPolicy(1).build(), this);
        } catch (Throwable e) {
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(142);
            error.setMessage(error.getMessage() + ": 调用三方 load 方法异常崩溃: " + e.getMessage());
            listener.onNativeAdFailToLoad(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
        }
    }

    /**
     * The SDK response behind the first wrapper, or null when nothing is loaded; in that case win
     * and loss pass null to AdapterProxy.
     */
    private ExpressResponse first() {
        return nativeAdDataList.isEmpty() ? null : (ExpressResponse) nativeAdDataList.get(0).getOriginNativeAdData();
    }

    @Override
    public void win(String price, LinkedHashMap<String, Object> biddingInfo) {
        AdapterProxy.win(first(), price, biddingInfo);
    }

    @Override
    public void loss(String price, String reason, LinkedHashMap<String, Object> biddingInfo) {
        AdapterProxy.loss(first(), reason, biddingInfo);
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        return Collections.emptyMap();
    }

    @Override
    public void onNativeLoad(List<ExpressResponse> list) {
        LogFactory.getLogger().i(TAG, () -> "onNativeLoad: " + (list == null ? "null" : list.size()));
        if (list == null || list.isEmpty()) {
            // A null or empty list is treated as no fill, with error code 0 and no response
            // object.
            onNoAd(0, "加载回调的参数广告对象/列表为空", null);
            return;
        }
        String ecpmLevel = null, ecpmPrice = "";
        for (ExpressResponse response : list) {
            nativeAdDataList.add(new BdNativeExpressAdData(response));
            if (!TextUtils.isEmpty(response.getECPMLevel())) {
                ecpmLevel = response.getECPMLevel();
            }
            if (!TextUtils.isEmpty(response.getPECPM())) {
                ecpmPrice = response.getPECPM();
            }
        }
        listener.onNativeAdLoadSuccess(nativeAdDataList, ecpmLevel, ecpmPrice);
    }

    /**
     * A failed request and a no-fill answer reach the listener in the same way, differing only by
     * the SDK's code and message.
     */
    @Override
    public void onNativeFail(int errorCode, String message, ExpressResponse response) {
        listener.onNativeAdFailToLoad(new WMAdapterError(errorCode, message));
    }

    @Override
    public void onNoAd(int errorCode, String message, ExpressResponse response) {
        listener.onNativeAdFailToLoad(new WMAdapterError(errorCode, message));
    }
}
