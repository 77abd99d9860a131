/*
 * Connects the mediation framework's custom splash slot to the CSJ splash API. loadAd builds an
 * AdSlot and passes this adapter as the load listener. The SDK then answers through
 * onSplashLoadSuccess, onSplashRenderSuccess or one of the failure callbacks. Render success
 * stores the ad in ttSplashAd, and isReady, showAd, the bidding notices and destroyAd all read
 * that field. For bidding type 1 the price is reported at most once per load, guarded by a flag
 * that loadAd resets. showAd registers this adapter as the splash listener, so show, click and
 * close events reach the framework.
 */
package com.velrilio.csj;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.czhj.sdk.logger.SigmobLog;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.common.util.UIUtils;
import com.velrilio.sdk.custom.WMCustomSplashAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.Map;

/**
 * csj custom splash ad adapter.
 */
public class SplashAdAdapter extends WMCustomSplashAdapter implements TTAdNative.CSJSplashAdListener, CSJSplashAd.SplashAdListener {
    private static final String TAG = "csj." + SplashAdAdapter.class.getSimpleName();
    /**
     * Set only in onSplashRenderSuccess and cleared in destroyAd; non-null is exactly what isReady
     * reports, and methods copy it to a local so the null check and the call use the same value.
     */
    private CSJSplashAd ttSplashAd;
    private String placementId;
    /**
     * Guards callLoadBiddingSuccess so it runs at most once per load, since both load success and
     * render success may report a price; volatile so a write on one thread is visible on others.
     */
    private volatile boolean hasCalledBiddingResultC2S = false;

    /**
     * 获取三方原始广告对象
     */
    @Override
    public Object getChannelObject() {
        return ttSplashAd;
    }

    /**
     * 加载三方广告
     */
    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        try {
            // Reset for each load so the new ad may report its price again.
            hasCalledBiddingResultC2S = false;
            placementId = (String) serverExtra.get("placementId");
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId);
            // A missing or empty placementId fails with internal code 141 before the SDK is
            // touched.
            if (TextUtils.isEmpty(placementId)) {
                TBError adError = TBError.ERROR_ADN_LOAD.copy();
                adError.setInternalCode(141);
                adError.setMessage(adError.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(adError.getErrorCode(), adError.getExtraErrorCode(), adError.getMessage()));
                return;
            }

            TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);

            // 默认使用屏幕尺寸，传入宽高时以传入值为准
            int[] screenSize = UIUtils.getScreenSize(context);
            int widthPixels = screenSize[0];
            int heightPixels = screenSize[1];
            float expressViewWidth = UIUtils.px2dip(context, widthPixels);
            float expressViewHeight = UIUtils.px2dip(context, heightPixels);
            int loadTimeout;
            try {
                Object width = localExtra.get("ad_key_width");
                // The (int) cast throws if the value is not an Integer; for example a String "720"
                // jumps to the catch below, which keeps the screen-based height and sets the
                // timeout to 5000.
                if (width != null && (int) width != 0) {
                    expressViewWidth = UIUtils.px2dip(context, NumberUtils.parseInt(String.valueOf(width)));
                }
                Object height = localExtra.get("ad_key_height");
                if (height != null && (int) height != 0) {
                    expressViewHeight = UIUtils.px2dip(context, NumberUtils.parseInt(String.valueOf(height)));
                }
                // Reached only if both size entries were read without throwing.
                loadTimeout = getLoadTimeout();
            } catch (Exception e) {
                if (LogFactory.getLogger().isDebug()) {
                    e.printStackTrace();
                }
                loadTimeout = 5000;
            }
            final int timeout = loadTimeout;
            LogFactory.getLogger().i(TAG, () -> "loadTimeout: " + timeout);
            // 创建开屏广告请求参数AdSlot
            AdSlot.Builder slotBuilder = new AdSlot.Builder()
                    .setCodeId(placementId)
                    .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight).setSupportDeepLink(true);
            // Only bidding type 0 attaches the getHbResponseStr value to the slot; type 1 instead
            // reports a price from the load callbacks.
            if (getBiddingType() == 0) {
                slotBuilder.withBid(getHbResponseStr());
            }
            // This adapter is the CSJSplashAdListener, so the outcome arrives in
            // onSplashLoadSuccess/Fail and onSplashRenderSuccess/Fail rather than as a return
            // value.
            adNative.loadSplashAd(slotBuilder.build(), this, loadTimeout);
        } catch (Throwable e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }

            // Any throwable during setup or the SDK call becomes a load failure with internal code
            // 142 and the exception message appended.
            TBError adError = TBError.ERROR_ADN_LOAD.copy();
            adError.setInternalCode(142);
            adError.setMessage(adError.getMessage() + ": 调用三方 load 方法异常崩溃: " + e.getMessage());
            callLoadFail(new WMAdapterError(adError.getErrorCode(), adError.getExtraErrorCode(), adError.getMessage()));
        }

    }

    /**
     * 广告是否准备可用 true 是可用
     */
    @Override
    public boolean isReady() {
        return ttSplashAd != null;
    }

    /**
     * 获取bid token
     */
    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        return AdapterProxy.getBiddingToken(context, localExtra, serverExtra);
    }

    /**
     * 获取三方返回关键信息
     */
    @Override
    public Map<String, Object> getMediaExtraOption() {
        CSJSplashAd ttSplashAd = this.ttSplashAd;
        if (ttSplashAd != null) {
            // The request id map is built by AdapterProxy.getRequestId; before render, or after
            // destroy, the superclass value is returned.
            return AdapterProxy.getRequestId(ttSplashAd.getMediaExtraInfo());
        }
        return super.getMediaExtraOption();
    }

    /**
     * 通知竞价结果
     */
    @Override
    public void notifyBiddingResult(WMBidResult bidResult) {
        try {
            LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + bidResult.isWin + ":" + bidResult.winEcpm);
            // If no ad is stored (not yet rendered, or destroyed), both win and loss notices are
            // silently dropped; throwables here are only logged.
            AdapterProxy.notifyBiddingResult(bidResult, new BidResultCallback() {
                @Override
                public void win(Double secondHighestPrice) {
                    CSJSplashAd ad = ttSplashAd;
                    if (null == ad) return;
                    ad.win(secondHighestPrice);
                }

                @Override
                public void loss(Double winnerPrice, String lossReason, String winBidder) {
                    CSJSplashAd ad = ttSplashAd;
                    if (null == ad) return;
                    ad.loss(winnerPrice, lossReason, winBidder);
                }
            });
        } catch (Throwable e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 展示广告
     */
    @Override
    public void showAd(ViewGroup viewGroup, Map<String, Object> localExtra) {
        try {
            LogFactory.getLogger().i(TAG, () -> "showAd: " + placementId);
            CSJSplashAd ttSplashAd = this.ttSplashAd;
            if (!isReady() || null == ttSplashAd) {
                TBError adError = TBError.ERROR_ADN_NOT_READY.copy();
                callSplashAdShowError(new WMAdapterError(adError.getErrorCode(), adError.getMessage()));
                return;
            }
            // For bidding type 1 the eCpm entry must be a String; a non-numeric value makes
            // parseDouble throw, which surfaces as show error 163.
            if (getBiddingType() == 1) {
                // 设置竞价价格
                Object eCpm = localExtra.get("eCpm");
                if (eCpm != null) {
                    ttSplashAd.setPrice(Double.parseDouble(((String) eCpm)));
                }
            }
            // The listener is attached here rather than at load, so show, click and close events
            // reach this adapter only after showAd.
            ttSplashAd.setSplashAdListener(this);
            ttSplashAd.showSplashView(viewGroup);

        } catch (Throwable e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
            TBError adError = TBError.ERROR_ADN_SHOW.copy();
            adError.setInternalCode(163);
            adError.setMessage(adError.getMessage() + "; 渠道展示崩溃异常");
            adError.setInternalMsg(e.getMessage());
            // The second argument carries the internal code 163 as text.
            callSplashAdShowError(new WMAdapterError(adError.getErrorCode(), String.valueOf(adError.getInternalCode()), adError.getMessage()));
        }
    }

    /**
     * 释放广告
     */
    @Override
    public void destroyAd() {
        super.destroyAd();
        LogFactory.getLogger().i(TAG, () -> "destroyAd");
        CSJSplashAd ttSplashAd = this.ttSplashAd;
        if (null != ttSplashAd) {
            try {
                // Listeners are cleared first so later SDK events no longer reach this adapter
                // while it is being torn down.
                ttSplashAd.setSplashAdListener(null);
                ttSplashAd.setDownloadListener(null);
                View view = ttSplashAd.getSplashView();
                if (null != view) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (null != parent) {
                        parent.removeView(view);
                    }
                }
            } catch (Throwable e) {
                if (LogFactory.getLogger().isDebug()) {
                    e.printStackTrace();
                }
            }

            // A separate try, so destroy on the mediation manager is still attempted when removing
            // the view throws; the field is cleared on both the success and failure paths.
            try {
                ttSplashAd.getMediationManager().destroy();
            } catch (Throwable t) {
                try {
                    if (LogFactory.getLogger().isDebug()) {
                        t.printStackTrace();
                    }
                } finally {
                    this.ttSplashAd = null;
                }
            }
            this.ttSplashAd = null;
        }
    }

    @Override
    public void onSplashLoadSuccess(CSJSplashAd ad) {
        LogFactory.getLogger().i(TAG, () -> "onSplashLoadSuccess");
        // Load success only reports a price and neither stores the ad nor calls callLoadSuccess;
        // completion waits for onSplashRenderSuccess. With a null default, an absent or empty
        // price reports nothing here and leaves reporting to render success.
        if (!hasCalledBiddingResultC2S) {
            if (getBiddingType() == 1) {
                String eCpm = getPrice(ad, null);
                SigmobLog.i(this.getClass().getSimpleName() + " onSplashLoadSuccess eCpm = " + eCpm);
                if (!TextUtils.isEmpty(eCpm)) {
                    hasCalledBiddingResultC2S = true;
                    callLoadBiddingSuccess(new BidPrice(eCpm));
                }
            }
        }
    }

    @Override
    public void onSplashLoadFail(CSJAdError error) {
        LogFactory.getLogger().i(TAG, () -> "onSplashLoadFail: " + (null == error ? "null" : error.getCode() + ":" + error.getMsg()));
        // The framework error carries the SDK code, the reason from AdapterProxy.getReason and the
        // raw message.
        callLoadFail(new WMAdapterError(error.getCode(), AdapterProxy.getReason(error.getMsg()), error.getMsg()));
    }

    @Override
    public void onSplashRenderSuccess(CSJSplashAd ttSplashAd) {
        LogFactory.getLogger().i(TAG, () -> "onSplashRenderSuccess");
        // A null ad in the render callback is treated as a load failure with internal code 143.
        if (null == ttSplashAd) {
            TBError adError = TBError.ERROR_ADN_LOAD.copy();
            adError.setInternalCode(143);
            adError.setMessage(adError.getMessage() + ": 加载回调的参数广告对象/列表为空");
            callLoadFail(new WMAdapterError(adError.getErrorCode(), adError.getExtraErrorCode(), adError.getMessage()));
            return;
        }

        // Stored before callLoadSuccess so isReady is already true when the framework reacts.
        this.ttSplashAd = ttSplashAd;
        if (!hasCalledBiddingResultC2S) {
            if (getBiddingType() == 1) {
                // Default "0" ensures a price is always reported if load success did not; with no
                // "price" key, BidPrice("0") is sent.
                String eCpm = getPrice(ttSplashAd, "0");
                SigmobLog.i(this.getClass().getSimpleName() + " onSplashRenderSuccess eCpm = " + eCpm);
                hasCalledBiddingResultC2S = true;
                callLoadBiddingSuccess(new BidPrice(eCpm));
            }
        }
        callLoadSuccess();

    }

    @Override
    public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
        LogFactory.getLogger().i(TAG, () -> "onSplashRenderFail: " + (null == error ? "null" : error));
        callLoadFail(new WMAdapterError(error.getCode(), AdapterProxy.getReason(error.getMsg()), error.getMsg()));
    }

    @Override
    public void onSplashAdShow(CSJSplashAd ad) {
        LogFactory.getLogger().i(TAG, () -> "onSplashAdShow");
        callSplashAdShow();
    }

    @Override
    public void onSplashAdClick(CSJSplashAd ad) {
        LogFactory.getLogger().i(TAG, () -> "onSplashAdClick");
        callSplashAdClick();
    }

    @Override
    public void onSplashAdClose(CSJSplashAd ad, int closeType) {
        LogFactory.getLogger().i(TAG, () -> "onSplashAdClose");
        callSplashAdClosed();
    }

    /**
     * Reads "price" from the ad's media extra info as text, e.g. an Integer 1500 becomes "1500"; a
     * null ad, missing map, missing key or exception yields defaultPrice.
     */
    private static String getPrice(CSJSplashAd ad, String defaultPrice){
        try {
            String eCpm = defaultPrice;
            if(null != ad) {
                Map<String, Object> mediaExtraInfo = ad.getMediaExtraInfo();
                if (null != mediaExtraInfo) {
                    Object price = mediaExtraInfo.get("price");
                    if(null != price)
                        eCpm = String.valueOf(price);
                }
            }
            return eCpm;
        }catch (Exception e){
            SigmobLog.e(e.getMessage());
        }
        return defaultPrice;
    }
}
