package com.velrilio.baidu;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.baidu.mobads.sdk.api.ExpressResponse;
import com.baidu.mobads.sdk.api.FullScreenVideoAd;
import com.baidu.mobads.sdk.api.NativeResponse;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.models.WMBidResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Channel-level helpers of the baidu adapters: initialization, bidding info and win/loss notices.
 */
public class AdapterProxy extends WMCustomAdapterProxy {

    private static final String TAG = "baidu." + AdapterProxy.class.getSimpleName();

    /**
     * Baidu requests carry their own code ids, so initialising only checks that the app id is present.
     */
    @Override
    public void initializeADN(Context context, Map<String, Object> serverExtra) {
        String appId = (String) serverExtra.get("appId");
        LogFactory.getLogger().i(TAG, () -> "initializeADN: " + appId);
        if (TextUtils.isEmpty(appId)) {
            TBError adError = TBError.ERROR_ADN_INIT.copy();
            adError.setMessage(adError.getMessage() + "; 渠道AppId为空");
            callInitFail(adError.getErrorCode(), adError.getMessage());
            return;
        }
        callInitBefore(null);
        callInitSuccess();
    }

    @Override
    public int baseOnToBidCustomAdapterVersion() {
        return 2;
    }

    @Override
    public int getAdapterSdkVersion() {
        return 50000;
    }

    /**
     * "ecpm" is the winning price; a loss adds "reason" and the winner as Baidu names it ("adn").
     */
    static LinkedHashMap<String, Object> castBiddingInfo(WMBidResult bidResult) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("ecpm", bidResult.winEcpm);
        if (!bidResult.isWin) {
            map.put("reason", bidResult.loseReason == null ? WMBidResult.LoseReason.OTHER.getValue() : bidResult.loseReason.getValue());
            map.put("adn", WMBidResult.getAdnName(21, bidResult.adn));
        }
        return map;
    }

    static void win(ExpressInterstitialAd ad, String price, LinkedHashMap<String, Object> info) {
        if (ad != null) ad.biddingSuccess(price, info);
    }

    static void loss(ExpressInterstitialAd ad, String reason, LinkedHashMap<String, Object> info) {
        if (ad != null) ad.biddingFail(reason, info);
    }

    static void win(FullScreenVideoAd ad, String price, LinkedHashMap<String, Object> info) {
        if (ad != null) ad.biddingSuccess(price, info);
    }

    static void loss(FullScreenVideoAd ad, String reason, LinkedHashMap<String, Object> info) {
        if (ad != null) ad.biddingFail(reason, info);
    }

    static void win(NativeResponse ad, String price, LinkedHashMap<String, Object> info) {
        if (ad != null) ad.biddingSuccess(price, info);
    }

    static void loss(NativeResponse ad, String reason, LinkedHashMap<String, Object> info) {
        if (ad != null) ad.biddingFail(reason, info);
    }

    static void win(ExpressResponse ad, String price, LinkedHashMap<String, Object> info) {
        if (ad != null) ad.biddingSuccess(price, info);
    }

    static void loss(ExpressResponse ad, String reason, LinkedHashMap<String, Object> info) {
        if (ad != null) ad.biddingFail(reason, info);
    }
}
