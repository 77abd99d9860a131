/*
 * Connects the framework's reward slot to the channel SDK's WindRewardVideoAd, following the same
 * load, bidding and show flow as the interstitial adapter. loadAd stores the placement id, builds
 * the request, registers this adapter as listener and starts a load in one of three bidding modes.
 * The SDK callbacks are forwarded as load, price, show, play-complete, click, close, error and
 * reward events. The rewardVideoAd field is created by loadAd and released by destroyAd, and the
 * other methods that use it check it for null.
 */
package com.velrilio.sigmob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.rewardVideo.WindRewardAdRequest;
import com.sigmob.windad.rewardVideo.WindRewardInfo;
import com.sigmob.windad.rewardVideo.WindRewardVideoAd;
import com.sigmob.windad.rewardVideo.WindRewardVideoAdListener;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomRewardAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;

public class RewardAdAdapter extends WMCustomRewardAdapter implements WindRewardVideoAdListener {


    public static final String logTag = "sigmob.RewardAdAdapter";

    /**
     * Kept from the latest loadAd so destroyAd can log it; assigned before validation, so a failed
     * load also overwrites it.
     */
    public String placementId;

    public WindRewardVideoAd rewardVideoAd;


    @Override
    public void loadAd(final Context context, final Map<String, Object> localExtras, final Map<String, Object> serverExtras) {

        try {
            // Here the placement id comes from the third argument (serverExtras), while
            // localExtras is passed into the request, as in the interstitial adapter.
            placementId = (String) serverExtras.get("placementId");

            LogFactory.getLogger().i(logTag, () -> "loadAd:" + placementId);

            // Null or empty ids fail with internal code 141 and create no ad; a non-String value
            // throws at the cast and is reported with code 142 by the catch block.
            if (TextUtils.isEmpty(placementId) ) {
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(141); // 加载广告传递的参数错误
                tbError.setMessage(tbError.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }


            WindRewardAdRequest rewardVideoAdRequest = new WindRewardAdRequest(placementId, getUserId(), localExtras);
            rewardVideoAdRequest.setExtOptions(AdapterProxy.createExtOptions(logTag, this));
            rewardVideoAd = new WindRewardVideoAd(rewardVideoAdRequest);
            // Registered before loading so that this request's callbacks reach this adapter.
            rewardVideoAd.setWindRewardVideoAdListener(this);
            final int biddingType = getBiddingType();
            // Type 0 loads with the getHbResponseStr() string; type 1 sends a floor only if it is
            // positive and sets the currency before loading; any other type loads plainly.
            if (biddingType == 0) {
                rewardVideoAd.loadAd(getHbResponseStr());
            } else if(biddingType == 1) {
                int floor = getBidFloor();
                if (floor > 0) {
                    rewardVideoAd.setBidFloor(floor);
                }

                rewardVideoAd.setCurrency("CNY"); // 人民币
                rewardVideoAd.loadAd();
            } else {
                rewardVideoAd.loadAd();
            }


        } catch (Throwable ex) {
            TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(142); // 加载广告调用三方的异常崩溃
            tbError.setMessage(tbError.getMessage() + ": 调用三方 load 方法异常崩溃: " + ex.getMessage());
            callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
        }
    }



    @Override
    public void destroyAd() {

        LogFactory.getLogger().i(logTag, () -> "destroyAd :" + placementId);

        // Only the SDK object is released and the field cleared here; the base destroyAd is not
        // called in this adapter, so isReady turns false afterwards.
        if (rewardVideoAd != null) {
            rewardVideoAd.destroy();
            rewardVideoAd = null;
        }

    }

    @Override
    public Object getChannelObject() {
        return rewardVideoAd;
    }


    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        return AdapterProxy.getBiddingToken(context, localExtras, serverExtras);
    }

    @Override
    public void notifyBiddingResult(final WMBidResult bidResult) {
        LogFactory.getLogger().i(logTag, () -> "notifyBiddingResult: "+bidResult.isWin + ":"+bidResult.winEcpm);
        if (rewardVideoAd != null ) {
            Map map = AdapterProxy.castBiddingInfo(bidResult);
            LogFactory.getLogger().d(logTag, () -> "notifyBiddingResult map: "+map);
            if (bidResult.isWin) {
                rewardVideoAd.sendWinNotificationWithInfo(map);
            } else {
                rewardVideoAd.sendLossNotificationWithInfo(map);
            }
        }

    }

    @Override
    public void showAd(Activity activity, HashMap<String, String> reserve, Map<String, Object> extra) {
        try {
            // The reserve map is handed to the SDK as its show options; a missing or not-ready ad
            // is reported as a play error instead.
            if (rewardVideoAd != null && isReady()) {
                rewardVideoAd.show(reserve);
            } else {
                TBError tbError = TBError.ERROR_ADN_NOT_READY;
                callVideoAdPlayError(new WMAdapterError(tbError.getErrorCode(), tbError.getMessage()));
            }


        } catch (Throwable ex) {
            // A throw during show is reported with code 163, the exception message as internal
            // message and the code sent as a string.
            TBError tbError = TBError.ERROR_ADN_SHOW.copy();
            tbError.setInternalCode(163); // 渠道展示崩溃
            tbError.setMessage(tbError.getMessage()+"; 渠道展示崩溃异常");
            tbError.setInternalMsg(ex.getMessage());
            callVideoAdPlayError(new WMAdapterError(tbError.getErrorCode(), String.valueOf(tbError.getInternalCode()), tbError.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        return rewardVideoAd != null && rewardVideoAd.isReady();
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        // Falls back to the base class value while no ad exists.
        if (rewardVideoAd != null) {
            return AdapterProxy.getMediaExtraOption(rewardVideoAd.getSaasOptions());
        }
        return super.getMediaExtraOption();
    }

    /**
     * The placementId parameter hides the field, so these logs show the id supplied by the SDK.
     */
    @Override
    public void onRewardAdLoadSuccess(String placementId) {
        LogFactory.getLogger().i(logTag, () -> "onRewardAdLoadSuccess:" + placementId);
        callLoadSuccess();
    }
	
    @Override
    public void onRewardAdPreLoadSuccess(String placementId) {
        LogFactory.getLogger().i(logTag, () -> "onRewardAdPreLoadSuccess:" + placementId);
        // A price is reported only in bidding type 1, the mode in which loadAd set floor and
        // currency, and getEcpm's value is passed on as returned; types 0 and others report no
        // price from here.
        if (rewardVideoAd != null && getBiddingType() == 1) {
            callLoadBiddingSuccess(new BidPrice(rewardVideoAd.getEcpm()));
        }
    }

    @Override
    public void onRewardAdLoadError(WindAdError windAdError, String placementId) {
        LogFactory.getLogger().i(logTag, () -> "onRewardAdLoadError:" + windAdError.toString());
        callLoadFail(new WMAdapterError(windAdError.getErrorCode(), windAdError.getMessage()));
    }

    /**
     * A pre-load failure forwards no event.
     */
    @Override
    public void onRewardAdPreLoadFail(String placementId) {

    }

    @Override
    public void onRewardAdPlayStart(String placementId) {

        // Play start counts as the show event, play end as play-complete and close as closed.
        callVideoAdShow();

    }

    @Override
    public void onRewardAdPlayError(WindAdError windAdError, String placementId) {
        TBError tbError = TBError.ERROR_ADN_SHOW.copy();
        // With an SDK error its code and message are appended, e.g. code 7 and "timeout" give
        // "...; onRewardAdPlayError: 7; timeout".
        tbError.setMessage(tbError.getMessage() +(windAdError == null ? "; onRewardAdPlayError" : String.format("; onRewardAdPlayError: %d; %s", windAdError.getErrorCode(), windAdError.getMessage())));
        callVideoAdPlayError(new WMAdapterError(tbError.getErrorCode(), tbError.getMessage()));
    }

    @Override
    public void onRewardAdClicked(String placementId) {

        callVideoAdClick();

    }

    @Override
    public void onRewardAdPlayEnd(String placementId) {
        callVideoAdPlayComplete();

    }


    @Override
    public void onRewardAdClosed(String placementId) {

        callVideoAdClosed();
    }

    @Override
    public void onRewardAdRewarded(WindRewardInfo windRewardInfo, String placementId) {
        LogFactory.getLogger().i(logTag, () -> "onRewardAdRewarded: " + (windRewardInfo == null ? "null" : windRewardInfo)+ ", placementId: " + placementId);

        // With reward info, isReward() decides the reward flag and the options go along as data;
        // without info the reward is granted as true with no data.
        if (windRewardInfo != null) {
            Map rewardData = null;
            HashMap<String, String> options = windRewardInfo.getOptions();
            if (options != null) {
                // A new HashMap holding the SDK's options, e.g. {"k":"v"} becomes a separate map
                // with the same entry; rewardData stays null when the SDK gives no options.
                rewardData = new HashMap<>();
                rewardData.putAll(options);
            }


            callVideoAdRewardWithData(windRewardInfo.isReward(),rewardData);
        } else {
            callVideoAdReward(true);
        }
    }
}
