/*
 * Adapts a template banner from TTAdSdk to the WMCustomBannerAdapter contract. loadAd works out an
 * accepted size, builds an AdSlot and requests one banner with this object as listener.
 * onNativeExpressAdLoad keeps the first ad and calls render(). Only onRenderSuccess fills
 * bannerView and reports load success, so isReady turns true after rendering. Request errors,
 * empty results and render failures all end in callLoadFail. The ad and view fields are shared by
 * the callbacks, the bidding notifications and destroyAd, which releases them.
 */
package com.velrilio.csj;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomBannerAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The same instance is the load listener and, once an ad arrives, that ad's interaction listener,
 * so every SDK callback lands here and becomes a callLoad* or callBannerAd* event.
 */
public class BannerAdAdapter extends WMCustomBannerAdapter implements TTAdNative.NativeExpressAdListener, TTNativeExpressAd.ExpressAdInteractionListener {

    private static final String TAG = "csj.BannerAdAdapter";

    /**
     * Held weakly so the adapter does not keep the Activity alive. It is read in
     * onNativeExpressAdLoad to attach the dislike callback, which is skipped if the Activity is
     * gone.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Set in onNativeExpressAdLoad and cleared by destroyAd, so null means nothing is loaded or
     * the ad was already destroyed.
     */
    private TTNativeExpressAd ttNativeExpressAd;

    /**
     * Filled only in onRenderSuccess from the ad's express view, so it stays null until rendering
     * succeeds.
     */
    private View bannerView;

    private String placementId;

    @Override
    public Object getChannelObject() {
        return ttNativeExpressAd;
    }

    @Override
    public View getBannerView() {
        return bannerView;
    }

    /**
     * Only an Activity context is accepted; any other context fails at once with internal code
     * 140. Any Throwable raised while building or sending the request becomes internal code 142
     * carrying its message, so the caller gets a failure callback instead of an exception.
     */
    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        try {
            if (context instanceof Activity) {
                float expressViewAcceptedWidth = 0;
                float expressViewAcceptedHeight = 0;
                try {
                    // Caller sizes come first, and each counts only if it is non-null and
                    // non-zero. A value that is not an Integer throws ClassCastException into the
                    // catch below, which also skips the adSize fallback.
                    if (localExtra != null) {
                        // 检测传入的banner的容器大小
                        Object bannerW = localExtra.get("ad_key_width");
                        if (bannerW != null && (Integer) bannerW != 0) {
                            expressViewAcceptedWidth = Float.parseFloat(String.valueOf(bannerW));
                        }
                        Object bannerH = localExtra.get("ad_key_height");
                        if (bannerH != null && (Integer) bannerH != 0) {
                            expressViewAcceptedHeight = Float.parseFloat(String.valueOf(bannerH));
                        }
                    }
                    // 针对px，dp不一致问题，请自行转换
                    if (expressViewAcceptedWidth == 0 || expressViewAcceptedHeight == 0) {
                        String adSize = (String) serverExtra.get("adSize");
                        int index = adSize.indexOf("x");
                        float realAdWidth = Float.parseFloat(adSize.substring(0, index));
                        expressViewAcceptedWidth = realAdWidth / 2;
                        float realAdHeight = Float.parseFloat(adSize.substring(index + 1));
                        expressViewAcceptedHeight = realAdHeight / 2;
                    }
                } catch (Exception e) {
                    if (LogFactory.getLogger().isDebug()) {
                        e.printStackTrace();
                    }
                }
                // This is read even when the size steps failed. An empty or missing id fails with
                // internal code 141 without contacting the SDK.
                placementId = (String) serverExtra.get("placementId");
                activityRef = new WeakReference<>((Activity) context);
                // Final copies are needed because the log lambda captures them, and the originals
                // were reassigned.
                final float finalExpressViewAcceptedWidth = expressViewAcceptedWidth;
                final float finalExpressViewAcceptedHeight = expressViewAcceptedHeight;
                LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId + ":" + finalExpressViewAcceptedWidth + ":" + finalExpressViewAcceptedHeight);
                if (!TextUtils.isEmpty(placementId)) {

                    TTAdManager adManager = TTAdSdk.getAdManager();
                    TTAdNative adNative = adManager.createAdNative(context);
                    AdSlot.Builder bannerAdSlotBuilder = new AdSlot.Builder()
                            .setCodeId(placementId) //广告位id
                            .setExpressViewAcceptedSize(finalExpressViewAcceptedWidth, finalExpressViewAcceptedHeight) //期望模板广告view的size,单位dp
                            .setAdCount(1);
                    // When getBiddingType() returns 0, the slot carries getHbResponseStr() through
                    // withBid; for any other type the plain slot is sent.
                    if (getBiddingType() == 0) {
                        bannerAdSlotBuilder.withBid(getHbResponseStr());
                    }
                    AdSlot adSlot = bannerAdSlotBuilder
                            .build();
                    // Results return asynchronously through onError or onNativeExpressAdLoad on
                    // this object.
                    adNative.loadBannerExpressAd(adSlot, this);
                } else {
                    TBError error = TBError.ERROR_ADN_LOAD.copy();
                    error.setInternalCode(141);
                    error.setMessage(error.getMessage() + ": 传入的渠道代码位等参数为空");
                    callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                }
            } else {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(140);
                error.setMessage(error.getMessage() + ": 传入的 context 必须为 activity");
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            }
        } catch (Throwable throwable) {
            if (LogFactory.getLogger().isDebug()) {
                throwable.printStackTrace();
            }
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(142);
            error.setMessage(error.getMessage() + ": 调用三方 load 方法异常崩溃: " + throwable.getMessage());
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
        }
    }


    /**
     * Needs both the loaded ad and the rendered view, so it stays false between load and a
     * successful render, and again after destroyAd.
     */
    @Override
    public boolean isReady() {
        return this.ttNativeExpressAd != null && this.bannerView != null;
    }

    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        return AdapterProxy.getBiddingToken(context, localExtra, serverExtra);
    }

    /**
     * Exposes only request_id from the ad's media info, in a new map. With no ad, no info or no
     * request_id, it falls back to the superclass result.
     */
    @Override
    public Map<String, Object> getMediaExtraOption() {
        if (ttNativeExpressAd != null) {
            Map<String, Object> mediaInfo = ttNativeExpressAd.getMediaExtraInfo();
            if (mediaInfo != null) {
                Object requestId = mediaInfo.get("request_id");
                if (requestId != null) {
                    Map<String, Object> optionMap = new HashMap<>();
                    optionMap.put("request_id", requestId);
                    return optionMap;
                }
            }
        }
        return super.getMediaExtraOption();
    }

    /**
     * AdapterProxy chooses win or loss from bidResult and calls back. Each callback re-reads the
     * ad field, so a result that arrives after destroyAd is dropped. Throwables are swallowed and
     * printed only in debug.
     */
    @Override
    public void notifyBiddingResult(WMBidResult bidResult) {
        LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + bidResult.isWin + ":" + bidResult.winEcpm);
        try {
            AdapterProxy.notifyBiddingResult(bidResult, new BidResultCallback() {
                @Override
                public void win(Double price) {
                    TTNativeExpressAd ad = ttNativeExpressAd;
                    if (ad == null) {
                        return;
                    }
                    ad.win(price);
                }

                @Override
                public void loss(Double price, String lossReason, String winBidder) {
                    TTNativeExpressAd ad = ttNativeExpressAd;
                    if (ad == null) {
                        return;
                    }
                    ad.loss(price, lossReason, winBidder);
                }
            });
        } catch (Throwable throwable) {
            if (LogFactory.getLogger().isDebug()) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * 开发者需要在自定义Adapter的destroy方法中调用该方法来销毁广告实例，便于清理内存
     */
    @Override
    public void destroyAd() {
        // Superclass cleanup runs first. Then the SDK ad is destroyed and nulled, so isReady and
        // the bidding callbacks see no ad.
        super.destroyAd();
        if (ttNativeExpressAd != null) {
            ttNativeExpressAd.destroy();
            ttNativeExpressAd = null;
        }

        // The view is removed from whatever parent it was added to, so the host layout no longer
        // holds it.
        if (bannerView != null) {
            bannerView.destroyDrawingCache();
            ViewGroup viewGroup = (ViewGroup) bannerView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(bannerView);
            }
            bannerView = null;
        }
        activityRef = null;
    }

    /**
     * Keeps the SDK code and message; AdapterProxy.getReason derives the second error field from
     * the message.
     */
    @Override
    public void onError(int code, String message) {
        LogFactory.getLogger().i(TAG, () -> "onError: " + code + "; " + message);
        callLoadFail(new WMAdapterError(code, AdapterProxy.getReason(message), message));
    }

    /**
     * A null or empty list, or a null first element, fails with internal code 143. Only the first
     * ad is kept. Success is not reported yet, because render() must first produce the view.
     */
    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
        LogFactory.getLogger().i(TAG, () -> "onNativeExpressAdLoad: " + (ads == null ? "null" : ads.size()));

        if (ads == null || ads.isEmpty() || ads.get(0) == null) {
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(143);
            error.setMessage(error.getMessage() + ": 加载回调的参数广告对象/列表为空");
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            return;
        }

        TTNativeExpressAd ttNativeExpressAd = ads.get(0);
        this.ttNativeExpressAd = ttNativeExpressAd;
        ttNativeExpressAd.setExpressInteractionListener(this);

        // Setting the dislike callback needs a live Activity. Any selected dislike option is
        // reported as a banner close, while show and cancel are ignored.
        if (activityRef != null && activityRef.get() != null) {
            ttNativeExpressAd.setDislikeCallback(activityRef.get(), new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onShow() {
                }

                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    callBannerAdClosed();
                }

                @Override
                public void onCancel() {

                }
            });
        }

        // The render outcome arrives in onRenderSuccess or onRenderFail.
        ttNativeExpressAd.render();

    }

    @Override
    public void onAdClicked(View view, int type) {
        LogFactory.getLogger().i(TAG, () -> "onAdClicked: " + view + "; " + type);
        callBannerAdClick();
    }

    @Override
    public void onAdShow(View view, int type) {
        LogFactory.getLogger().i(TAG, () -> "onAdShow: " + view + "; " + type);
        callBannerAdShow();
    }

    @Override
    public void onRenderFail(View view, String message, int code) {
        LogFactory.getLogger().i(TAG, () -> "onRenderFail: " + view + "; " + message + "; " + code);
        // Reported as a load failure, since no view exists yet.
        callLoadFail(new WMAdapterError(code, message));
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        LogFactory.getLogger().i(TAG, () -> "onRenderSuccess: " + view + "; " + width + "; " + height);
        // Ignores a render that completes after destroyAd has cleared the ad.
        if (ttNativeExpressAd == null) {
            return;
        }
        bannerView = ttNativeExpressAd.getExpressAdView();

        TTNativeExpressAd ad = ttNativeExpressAd;
        // When getBiddingType() returns 1, the media-info price is reported as text before load
        // success. For example, 1500 becomes BidPrice("1500"), and a missing price is sent as "0".
        if (ad != null && getBiddingType() == 1) {
            BidPrice bidPrice;
            Map<String, Object> mediaInfoMap = ad.getMediaExtraInfo();
            Object price = null;
            if (mediaInfoMap != null) {
                price = mediaInfoMap.get("price");
            }
            if (price != null) {
                bidPrice = new BidPrice(String.valueOf(price));
            } else {
                bidPrice = new BidPrice("0");
            }
            callLoadBiddingSuccess(bidPrice);
        }

        // Reported for every bidding type once the view exists.
        callLoadSuccess();
    }
}
