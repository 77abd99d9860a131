/*
 * Wraps a UnifiedBannerView from the com.qq.e ads library behind the WMCustomBannerAdapter
 * contract, with the adapter acting as the view's own listener. loadAd builds the view from an
 * Activity, a placement and a size taken from the two extra maps, then starts loading. The
 * library's callbacks (receive, no-ad, exposure, click, close) are forwarded to the base class's
 * call methods. The single view field is shared state read by isReady, bidding notification, extra
 * info and destroyAd. destroyAd nulls that field, so later calls take their no-ad paths.
 */
package com.velrilio.gdt;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.util.AdError;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.common.util.UIUtils;
import com.velrilio.sdk.custom.WMCustomBannerAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Banner 广告适配器
 */
public class BannerAdAdapter extends WMCustomBannerAdapter implements UnifiedBannerADListener {

    private static final String TAG = "gdt.BannerAdAdapter";
    /**
     * Returned both as the channel object and as the banner view; null before loadAd creates it
     * and after destroyAd.
     */
    private UnifiedBannerView gdtBannerView; //原生api 广告实例
    private String placementId;
    /**
     * Set to true in loadAd only when customExt "showDownloadDialog" equals the string "1"; read
     * in onADReceive.
     */
    private boolean showDownloadDialog; //是否显示自定义下载弹窗

    @Override
    public Object getChannelObject() {
        return gdtBannerView;
    }

    @Override
    public View getBannerView() {
        return gdtBannerView;
    }


    @Override
    public void loadAd(Context context, Map<String, Object> customJsonExt, Map<String, Object> customExt) {
        try {
            // The banner view constructor needs an Activity, so any other context fails at once
            // with internal code 140.
            if(!(context instanceof Activity)){
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(140);
                tbError.setMessage(tbError.getMessage()+": 传入的 context 必须为 activity");
                WMAdapterError adapterError = new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage());
                callLoadFail(adapterError);
                return;
            }
            // 广告的 Size
            int width = 0;
            int height = 0;
            try {
                // Size comes first from customJsonExt "ad_key_width" and "ad_key_height", ignoring
                // zeros; if either is still zero, both are parsed from customExt "adSize" of the
                // form "WxH", so "320x50" gives width 320 and height 50. A missing or malformed
                // value throws inside this inner try, is printed only in debug, and leaves that
                // size at its current value, possibly 0.
                if(customJsonExt!=null) {
                    Object objWidth = customJsonExt.get("ad_key_width");
                    if(objWidth!=null&&0!=(Integer)objWidth) {
                        width = (Integer) objWidth;
                    }
                    Object objHeight = customJsonExt.get("ad_key_height");
                    if(objHeight!=null&&0!=(Integer)objHeight) {
                        height = (Integer) objHeight;
                    }
                }

                if(width==0||height==0) {
                    String adSize = (String) customExt.get("adSize");
                    width = NumberUtils.parseInt(adSize.substring(0, adSize.indexOf("x")));
                    height = NumberUtils.parseInt(adSize.substring(adSize.indexOf("x") + 1));
                }
            } catch (Exception e) {
                if (LogFactory.getLogger().isDebug()) {
                    e.printStackTrace();
                }
            }

            placementId = (String) customExt.get("placementId");
            // Copies are needed because the logging lambda may only capture effectively final
            // locals, and width and height are reassigned above.
            int logWidth = width;
            int logHeight = height;
            LogFactory.getLogger().i(TAG,()-> "loadAd: " + placementId+":"+ logWidth+":"+ logHeight);
            if(TextUtils.isEmpty(placementId)){
                TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(141);
                tbError.setMessage(tbError.getMessage()+": 传入的渠道代码位等参数为空");
                WMAdapterError adapterError = new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage());
                callLoadFail(adapterError);
                return;
            }
            // 是否使用自定义下载确认弹窗
            if("1".equals(customExt.get("showDownloadDialog"))){
                showDownloadDialog = true;
            }

            // Bidding type 0 passes the string from getHbResponseStr() to the view; any other type
            // uses the plain constructor.
            if (getBiddingType() == 0) {
                gdtBannerView = new UnifiedBannerView((Activity) context, placementId, this, null, getHbResponseStr());
            } else {
                gdtBannerView = new UnifiedBannerView((Activity) context, placementId, this);
            }

            // Optional request parameters built from customExt; nothing is set when GdtUtil
            // returns null.
            LoadAdParams loadAdParams = GdtUtil.getLoadAdParams(this.getClass(), customExt);
            if(loadAdParams!=null){
                gdtBannerView.setLoadAdParams(loadAdParams);
            }

            // Width and height are in dp and converted to pixels; a size left at 0 yields a
            // zero-sized layout.
            gdtBannerView.setLayoutParams(new FrameLayout.LayoutParams(UIUtils.dp2px(context, width), UIUtils.dp2px(context, height)));

            //关闭轮播
            gdtBannerView.setRefresh(0);
            // The outcome arrives later through onADReceive or onNoAD on this adapter.
            gdtBannerView.loadAD();
        } catch (Throwable e){
            // Any throwable during setup or the library call, unchecked errors included, is
            // reported as internal code 142 with its message instead of propagating.
            TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(142);
            tbError.setMessage(tbError.getMessage()+": 调用三方 load 方法异常崩溃: "+e.getMessage());
            WMAdapterError adapterError = new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage());
            callLoadFail(adapterError);
        }

    }

    @Override
    public boolean isReady() {
        // False after destroyAd, and also while the library reports the loaded ad as not valid.
        return gdtBannerView!=null&&gdtBannerView.isValid();
    }

    @Override
    public void notifyBiddingResult(WMBidResult result) {
        LogFactory.getLogger().i(TAG,()-> "notifyBiddingResult: " + result.isWin+":"+result.winEcpm);
        // 回传竞价结果
        try{
            // Win or loss goes to the view only when a valid ad is loaded; otherwise the result is
            // handed to AdapterProxy with no ad object. Any exception here is swallowed and
            // printed only in debug.
            if(gdtBannerView!=null&&isReady()){
                Map map = AdapterProxy.notifyMap(result, this);
                LogFactory.getLogger().d(TAG,()-> "notifyBiddingResult map:" +map);
                if(result.isWin){
                    gdtBannerView.sendWinNotification(map);
                }else {
                    gdtBannerView.sendLossNotification(map);
                }
            } else{
                LogFactory.getLogger().d(TAG,()-> "失败 没有广告或者超时：");
                AdapterProxy.notifyNativeBiddingResult(result, null, this);
            }
        }catch (Exception e){
            if(LogFactory.getLogger().isDebug()){
                e.printStackTrace();
            }
        }

    }

    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> mediaExtraInfo, Map<String, Object> serverInfo) {
        return AdapterProxy.getBiddingToken(context, mediaExtraInfo, serverInfo);
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        // Only the view's request_id is exposed, as a string; with no view the base class's map is
        // returned instead.
        if (gdtBannerView != null) {
            Map<String, Object> extInfoMap = new HashMap<>();
            if (gdtBannerView.getExtraInfo() != null && gdtBannerView.getExtraInfo().get("request_id")!=null) {
                Object requestId = gdtBannerView.getExtraInfo().get("request_id");
                extInfoMap.put("request_id", String.valueOf(requestId == null ? "" : requestId));
            }
            return extInfoMap;
        }
        return super.getMediaExtraOption();
    }

    @Override
    public void destroyAd() {
        // The download listener is cleared and the view detached from any parent before destroy.
        // The field is then nulled so isReady and notifyBiddingResult take their no-ad paths.
        super.destroyAd();
        if(gdtBannerView!=null){
            gdtBannerView.setDownloadConfirmListener(null);
            ViewGroup parent = (ViewGroup) gdtBannerView.getParent();
            if (parent != null) {
                parent.removeView(gdtBannerView);
            }
            gdtBannerView.destroy();
            gdtBannerView = null;
        }
    }


    @Override
    public void onNoAD(AdError adError) {
        LogFactory.getLogger().i(TAG,()-> "onNoAD: " + (adError==null?"null":adError));
        // The library's error code becomes the adapter code, and AdapterProxy derives the detail
        // code from the error message.
        WMAdapterError adapterError = new WMAdapterError(adError.getErrorCode(), AdapterProxy.getDetailCode(adError.getErrorMsg()), adError.getErrorMsg());
        callLoadFail(adapterError);
    }

    @Override
    public void onADReceive() {
        LogFactory.getLogger().i(TAG,()-> "onADReceive");
        // The custom download confirmation listener is attached only once an ad has arrived, and
        // only if loadAd saw the flag.
        if(gdtBannerView!=null&&showDownloadDialog){
            gdtBannerView.setDownloadConfirmListener(AdapterProxy.DOWNLOAD_CONFIRM_LISTENER);
        }

        // For bidding type 1 the view's eCPM is reported as a string price before load success,
        // e.g. an eCPM of 150 becomes BidPrice("150").
        if(gdtBannerView!=null&&getBiddingType()==1) {
            int ecpm = gdtBannerView.getECPM();
            callLoadBiddingSuccess(new BidPrice(String.valueOf(ecpm)));
        }
        callLoadSuccess();
    }

    @Override
    public void onADExposure() {
        LogFactory.getLogger().i(TAG,()-> "onADExposure");
        // An exposure is reported as the base class's show event.
        callBannerAdShow();
    }

    @Override
    public void onADClosed() {
        LogFactory.getLogger().i(TAG,()-> "onADClosed");
        callBannerAdClosed();
    }

    @Override
    public void onADClicked() {
        LogFactory.getLogger().i(TAG,()-> "onADClicked");
        callBannerAdClick();
    }

    @Override
    public void onADLeftApplication() {
        // Leaving the application is only logged; nothing is forwarded to the base class.
        LogFactory.getLogger().i(TAG,()-> "onADLeftApplication");
    }

}
