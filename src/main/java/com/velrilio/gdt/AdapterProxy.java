/*
 * Initializes the GDT SDK for the mediation framework and supplies static helpers used by GDT
 * adapters. initializeADN and notifyPrivacyStatusChange both turn the framework's personalization
 * flag and custom controller into GlobalSetting calls. They share the cached controller field.
 * Initialization runs settings, then callInitBefore, initWithoutStart and start, and reports
 * through the start listener. The helpers turn mediation bid results into win/loss maps, extract
 * request ids and error detail codes, and build bidding tokens. A shared download-confirm listener
 * shows a dialog for each confirmation.
 */
package com.velrilio.gdt;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.qq.e.ads.LiteAbstractAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.compliance.DownloadConfirmCallBack;
import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.managers.status.SDKStatus;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.custom.WMCustomBaseAdapter;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdapterProxy extends WMCustomAdapterProxy {

    private static final String TAG = "gdt."+AdapterProxy.class.getSimpleName();
    /**
     * BUYER_ID and SDK_INFO are the key names of the map returned by getBiddingToken.
     */
    private static final String BUYER_ID = "buyer_id";
    private static final String SDK_INFO = "sdk_info";
    private static final String THRMEI = "thrmei";
    /**
     * Updated only when the framework config has a controller, so a later null config leaves the
     * previous controller's settings to be reapplied.
     */
    private WMCustomController controller;

    /**
     * Shared listener that wraps each confirmation in a GdtDownloadDialog and shows it; a failure
     * while building or showing the dialog is only logged.
     */
    public static final DownloadConfirmListener DOWNLOAD_CONFIRM_LISTENER = new DownloadConfirmListener() {
        @Override
        public void onDownloadConfirm(Activity activity, int scenes, String confirmMsg, DownloadConfirmCallBack downloadConfirmCallBack) {
            try {
                GdtDownloadDialog gdtDownloadDialog = new GdtDownloadDialog(activity, confirmMsg, downloadConfirmCallBack);
                // 场景标记位 0x100 时显示安装提示
                if((scenes & 0x100)  != 0){
                    gdtDownloadDialog.setInstallTip();
                }
                gdtDownloadDialog.show();
            } catch (Throwable t) {
                LogFactory.getLogger().e(TAG, () -> "show DownloadApkConfirmDialogWebView fail: " + t);
            }
        }
    };

    /**
     * 初始化adn
     */
    @Override
    public void initializeADN(Context context, Map<String, Object> serverExtra) {
        try {
            boolean personalizedAdvertisingOn = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
            LogFactory.getDebugger().d(TAG, () -> "setSupportPersonalized: " + personalizedAdvertisingOn);

            // The mapping is inverted: state 1 when personalization is off, 0 when it is on; it is
            // applied even if the appId check below fails.
            GlobalSetting.setPersonalizedState(!personalizedAdvertisingOn ? 1 : 0);
            String appId = (String) serverExtra.get("appId");

            LogFactory.getDebugger().d(TAG, () -> "initializeADN Start ");

            if (TextUtils.isEmpty(appId)) {
                TBError adError = TBError.ERROR_ADN_INIT.copy();
                adError.setMessage(adError.getMessage() + "; 渠道AppId为空");
                callInitFail(adError.getErrorCode(), adError.getMessage());
                return;
            }

            WMAdConfig adConfig = WindMillAd.sharedAds().getAdConfig();
            if (adConfig != null && adConfig.getCustomController() != null) {
                controller = adConfig.getCustomController();
            }
            if (controller != null) {
                // Privacy and collection settings are pushed before initWithoutStart so the SDK
                // starts with them.
                GlobalSetting.setAgreeReadPrivacyInfo(getPrivacyMap(controller, personalizedAdvertisingOn));
                //设置是或否启用应用安装、卸载上报
                GlobalSetting.setEnableCollectAppInstallStatus(personalizedAdvertisingOn && controller.isCanUseAppList());
                Map<String, String> map = new HashMap<>();

                LogFactory.getDebugger().d(TAG, () -> "setSensorStatus: " + controller.isCanUseSensor());
                //手动设置，是否启用传感器
                map.put("sensor_ts", controller.isCanUseSensor() ? "1" : "0");
                GlobalSetting.setExtraUserData(map);
            }
            // The init result is reported from the start listener callbacks, not when this method
            // returns.
            callInitBefore(null);
            GDTAdSdk.initWithoutStart(context, appId);
            GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
                @Override
                public void onStartSuccess() {
                    LogFactory.getLogger().i(TAG, () -> " onStartSuccess");
                    callInitSuccess();
                }

                @Override
                public void onStartFailed(Exception exception) {
                    LogFactory.getLogger().i(TAG, () -> "onStartFailed:" + exception.getMessage());
                    TBError adError = TBError.ERROR_ADN_INIT.copy();
                    adError.setMessage(adError.getMessage() + String.format("; 渠道初始化报错: %s", exception.getMessage()));
                    callInitFail(adError.getErrorCode(), adError.getMessage());
                }
            });
        } catch (Throwable e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
            TBError adError = TBError.ERROR_ADN_INIT.copy();
            adError.setMessage(adError.getMessage() + "; 渠道初始化崩溃异常");
            adError.setInternalMsg(e.getMessage());
            callInitFail(adError.getErrorCode(), adError.getMessage());
        }
    }

    /**
     * 获取渠道sdk版本号
     */
    @Override
    public String getNetworkSdkVersion() {
        return SDKStatus.getIntegrationSDKVersion();
    }


    /**
     * 隐私合规设置变化，需要adapter渠道转换对应sdk设置.<br/>
     * 可以通过 {@link WindMillAd#isPersonalizedAdvertisingOn()} 获取合规状态<br/>
     * 也可以通过 {@link WindMillAd#getAdConfig()} 获取自定义渠道对象， 也可能为null<br/>
     */
    @Override
    public void notifyPrivacyStatusChange() {
        try {
            boolean personalizedAdvertisingOn = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
            LogFactory.getDebugger().d(TAG, () -> "notifyPrivacyStatusChange setSupportPersonalized: " + personalizedAdvertisingOn);

            WMAdConfig adConfig = WindMillAd.sharedAds().getAdConfig();
            if (adConfig != null && adConfig.getCustomController() != null) {
                controller = adConfig.getCustomController();
            }
            if (controller != null) {
                GlobalSetting.setAgreeReadPrivacyInfo(getPrivacyMap(controller, personalizedAdvertisingOn));
                //设置是或否启用应用安装、卸载上报
                GlobalSetting.setEnableCollectAppInstallStatus(personalizedAdvertisingOn && controller.isCanUseAppList());
                Map<String, String> map = new HashMap<>();

                LogFactory.getDebugger().d(TAG, () -> "notifyPrivacyStatusChange setSensorStatus: " + controller.isCanUseSensor());
                //手动设置，是否启用传感器
                map.put("sensor_ts", controller.isCanUseSensor() ? "1" : "0");
                GlobalSetting.setExtraUserData(map);
            }
            // Re-reads the personalization flag and applies the same inverted 1/0 mapping as
            // initializeADN.
            GlobalSetting.setPersonalizedState(!WindMillAd.sharedAds().isPersonalizedAdvertisingOn() ? 1 : 0);
        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
    }

    // 各项隐私信息是否允许 SDK 读取
    private Map<String, Boolean> getPrivacyMap(WMCustomController controller, boolean personalizedAdvertisingOn) {
        Map<String, Boolean> map = new HashMap<>();
        map.put("mac_address", false);
        if (!controller.isCanUseAndroidId()) {
            map.put("android_id", false);
        }
        map.put("ssid", false);
        map.put("bssid", false);
        map.put("wipaddr", false);
        map.put("mipaddr", false);
        map.put("cell_id", personalizedAdvertisingOn && controller.isCanUseLocation());

        map.put("device_id", false);
        map.put("netop", false);
        return map;
    }

    /**
     * On a win, expectCostPrice and highestLossPrice come from the parsed ecpm strings, but
     * highestLossPrice becomes 0 when the loss ecpm exceeds the win ecpm, e.g. win "500", loss
     * "600" gives 500 and 0. On a loss, winPrice, a mapped lossReason and adnId are sent.
     */
    protected static Map<String, Object> castBiddingInfo(WMBidResult winInfo) {
        Map<String, Object> map = new HashMap<>();
        if (winInfo.isWin) {
            map.put("expectCostPrice", NumberUtils.parseInt(winInfo.winEcpm));
            map.put("highestLossPrice", NumberUtils.parseInt(winInfo.lossEcpm));

            if (NumberUtils.parseDouble(winInfo.lossEcpm) > NumberUtils.parseDouble(winInfo.winEcpm))
                map.put("highestLossPrice", 0);
        } else {
            map.put("winPrice", NumberUtils.parseInt(winInfo.winEcpm));

            // -1 marks "no mapping": a null reason or an unlisted reason leaves lossReason out of
            // the map; LOW_FLOOR_PRICE and OTHER both map to 10001.
            int code = -1;
            if (winInfo.loseReason != null) {
                switch (winInfo.loseReason) {
                    case LOW_FLOOR_PRICE: //价格低于底价错失竞价广告
                    case OTHER:
                        code = 10001;
                        break;
                    case BID_FAIL: //没有返回出价
                        code = 1;
                        break;
                    case NO_FILL: //无填充
                        code = 2;
                        break;

                    case TIMEOUT: //超时
                        code = 101;
                        break;

                }
            }
            if (code != -1)
                map.put("lossReason", code);
            map.put("adnId", WMBidResult.getBidType(16, winInfo.bidType));
        }

        return map;

    }


    /**
     * Returns the first run of digits after the detail-code label and optional spaces, e.g.
     * "失败，详细码： 4011" gives "4011"; null, empty or unmatched input, or an exception, gives "".
     */
    protected static String getDetailCode(String adError) {
        try {
            if (!TextUtils.isEmpty(adError)) {
                // 定义正则表达式
                String regex = "详细码：[\\ ]*(\\d+)";
                Pattern pattern = Pattern.compile(regex);

                // 匹配正则表达式
                Matcher matcher = pattern.matcher(adError);

                // 输出匹配结果
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns null when no info is given; otherwise a one-entry map whose request_id is the String
     * value, or "" when missing or not a String.
     */
    protected static Map<String, Object> getRequestId(Map<String, Object> mediaExtraInfo) {
        if (null != mediaExtraInfo) {
            Map<String, Object> option = new HashMap<>();
            Object value = mediaExtraInfo.get("request_id");
            option.put("request_id", value instanceof String ? (String) value : "");
            return option;
        }
        return null;
    }

    /**
     * 返回适配器支持的最小 AdapterVersion
     */
    @Override
    public int baseOnToBidCustomAdapterVersion() {
        return 2;
    }

    @Override
    public int getAdapterSdkVersion() {
        return 50000;
    }

    /**
     * A win always sends a win notice; a loss is sent only while the adapter reports ready.
     * Exceptions are only logged.
     */
    protected static void notifyBiddingResult(WMBidResult bidResult, LiteAbstractAD channelAd, WMCustomBaseAdapter adapter) {
        try {
            LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + bidResult.isWin + ":" + bidResult.winEcpm);

            if (bidResult.isWin) {
                Map<String, Object> notifyMap = notifyMap(bidResult, adapter);
                LogFactory.getLogger().d(TAG, () -> "notifyBiddingResult map: " + notifyMap);
                channelAd.sendWinNotification(notifyMap);
            } else {
                if (adapter.isReady()) {
                    Map<String, Object> notifyMap = notifyMap(bidResult, adapter);
                    LogFactory.getLogger().d(TAG, () -> "notifyBiddingResult  map: " + notifyMap);
                    if (bidResult.isWin)
                        channelAd.sendWinNotification(notifyMap);
                    else
                        channelAd.sendLossNotification(notifyMap);
                }
            }

        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The cast holds because castBiddingInfo always builds a HashMap.
     */
    protected static HashMap<String, Object> notifyMap(WMBidResult bidResult, WMCustomBaseAdapter adapter) {
        return (HashMap<String, Object>) castBiddingInfo(bidResult);
    }


    /**
     * Both win and loss notices are sent only when the adapter is ready; a null native ad is
     * logged and skipped.
     */
    public static void notifyNativeBiddingResult(WMBidResult bidResult, NativeUnifiedADData channelAd, WMCustomBaseAdapter adapter) {
        try {
            if (adapter.isReady()) {
                Map<String, Object> notifyMap = notifyMap(bidResult, adapter);
                if (channelAd == null) {
                    LogFactory.getLogger().d(TAG, () -> "notifyNativeResult NativeUnifiedADData is null");
                } else {
                    LogFactory.getLogger().d(TAG, () -> "notifyBiddingResult map: " + notifyMap);
                    if (bidResult.isWin)
                        channelAd.sendWinNotification(notifyMap);
                    else
                        channelAd.sendLossNotification(notifyMap);
                }
            }

        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The buyer id is requested with a null argument and the SDK info per placementId; null is
     * returned when either is empty or on any exception, otherwise both under BUYER_ID and
     * SDK_INFO.
     */
    protected static Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        try {
            String placementId = (String) serverExtra.get("placementId");
            String token = GDTAdSdk.getGDTAdManger().getBuyerId(null);
            String sdkInfo = GDTAdSdk.getGDTAdManger().getSDKInfo(placementId);
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(sdkInfo)) return null;
            Map<String, String> tokenDatas = new HashMap<>();
            tokenDatas.put(BUYER_ID, token);
            tokenDatas.put(SDK_INFO, sdkInfo);
            return tokenDatas;

        }catch (Exception e){
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
