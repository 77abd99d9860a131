/*
 * Connects the KsAdSDK ad network to the WindMillAd layer. initializeADN reads the app id, key and
 * name from the extra map and copies the shared privacy switches into the SDK. It then builds an
 * SdkConfig whose custom controller answers device-data questions from those switches and from an
 * optional WMCustomController, and reports the outcome through callInitSuccess or callInitFail.
 * The controller field is set during initializeADN and read later by the controller callbacks and
 * by getPackages. notifyPrivacyStatusChange applies the same switches again after init. Static
 * helpers turn a WMBidResult into win or loss callbacks, wrap llsid as a request id, and build a
 * KsScene to fetch a bidding token.
 */
package com.velrilio.kuaishou;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;

import com.czhj.sdk.common.json.JSONSerializer;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsCustomController;
import com.kwad.sdk.api.KsInitCallback;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.SdkConfig;
import com.kwad.sdk.api.model.AdExposureFailedReason;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.models.WMBidResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterProxy extends WMCustomAdapterProxy {
    private static final String TAG = "kuaishou.AdapterProxy";

    /**
     * Taken from the shared WMAdConfig during initializeADN and left null when no custom
     * controller is configured. While it is null, each controller-backed callback below falls back
     * to the KsCustomController default.
     */
    private WMCustomController controller;

    /**
     * Anything thrown during setup that an inner catch does not handle reaches the outer catch. It
     * is reported as ERROR_ADN_INIT with the exception message as the internal message.
     */
    @Override
    public void initializeADN(Context context, Map<String, Object> extra) {
        try {
            // Plain casts: a non-String value, or a null extra map, throws, and the outer catch
            // turns that into an init failure. Only the app id is checked below, so a missing
            // apiKey still reaches builder.appKey as null.
            String channelAppId = (String) extra.get("appId");
            String channelAppKey = (String) extra.get("apiKey");
            LogFactory.getDebugger().d(TAG, () -> "initializeADN Start ");

            //渠道Id为空，返回初始化失败
            if (TextUtils.isEmpty(channelAppId)) {
                TBError adnInitError = TBError.ERROR_ADN_INIT.copy();
                adnInitError.setMessage(adnInitError.getMessage() + "; " + "渠道AppId为空");
                callInitFail(adnInitError.getErrorCode(), adnInitError.getMessage());
                return;
            }

            // Stays "unknown" when any step of reading the name throws, because the inner catch
            // swallows the error; a non-CharSequence appName value in extra fails the same way.
            String appName = "unknown";
            try {
                // 获取本地应用的名称
                Object tbAppName = extra.get("appName");
                if (null != tbAppName && !TextUtils.isEmpty((CharSequence) tbAppName)) {
                    // 用户传了名称，使用用户传的名称
                    appName = (String) tbAppName;
                } else {
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                    // getApplicationLabel returns a CharSequence; if it is not a String the cast
                    // throws and appName keeps "unknown".
                    appName = (String) packageManager.getApplicationLabel(applicationInfo);
                }
            } catch (Throwable e) {
            }
            // The personalization switch is always pushed. Programmatic recommend is forwarded
            // only when it has been explicitly set, so otherwise the SDK keeps its own default.
            KsAdSDK.setPersonalRecommend(WindMillAd.sharedAds().isPersonalizedAdvertisingOn());
            LogFactory.getDebugger().d(TAG, () -> "setProgrammaticRecommend: " + WindMillAd.sharedAds().isProgrammaticRecommendOn());
            if (WindMillAd.sharedAds().isProgrammaticRecommendSet()) {
                KsAdSDK.setProgrammaticRecommend(WindMillAd.sharedAds().isProgrammaticRecommendOn());
            }

            WMAdConfig adConfig = WindMillAd.sharedAds().getAdConfig();
            if (adConfig != null && adConfig.getCustomController() != null) {
                controller = adConfig.getCustomController();
            }
            // appId and appKey are not set here; they are added only after callInitBefore has seen
            // the builder.
            SdkConfig.Builder builder = new SdkConfig.Builder()
                    .appName(appName) //应用名称
                    .showNotification(true) //显示下载通知
                    .debug(WindMillAd.sharedAds().isDebugEnable()) //是否开启debug模式
                    .customController(new KsCustomController() {
                        //如果想控制SDK访问某些能力的权限，请重写相应的method

                        @Override
                        public boolean canReadLocation() {
                            // When personalization is off, location access is always denied. When
                            // it is on, the custom controller decides if present, else the SDK
                            // default applies.
                            boolean isCanUseLocation = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                            LogFactory.getDebugger().d(TAG, () -> "isCanUseLocation setSupportPersonalized: " + isCanUseLocation);
                            if (!isCanUseLocation) {
                                return false;
                            }
                            if (controller != null) {
                                return controller.isCanUseLocation();
                            }
                            return super.canReadLocation();
                        }

                        @Override
                        public Location getLocation() {
                            // With personalization off this returns the SDK default location
                            // rather than null, unlike canReadLocation, which returns a hard
                            // false.
                            boolean isCanUseLocation = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                            LogFactory.getDebugger().d(TAG, () -> "getLocation setSupportPersonalized: " + isCanUseLocation);
                            if (!isCanUseLocation) {
                                return super.getLocation();
                            }
                            if (controller != null) {
                                return controller.getLocation();
                            }
                            return super.getLocation();
                        }

                        @Override
                        public boolean canUseStoragePermission() {
                            if (controller != null) {
                                return controller.isCanUseWriteExternal();
                            }
                            return super.canUseStoragePermission();
                        }


                        @Override
                        public boolean canUseMacAddress() {
                            // 返回false不收集Mac地址
                            return false;
                        }

                        @Override
                        public boolean canReadInstalledPackages() {

                            // Same gate as location: personalization off denies the app list no
                            // matter what the controller says.
                            boolean isCanUseAppList = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                            LogFactory.getDebugger().d(TAG, () -> "isCanUseAppList setSupportPersonalized: " + isCanUseAppList);
                            if (!isCanUseAppList) {
                                return false;
                            }

                            if (controller != null) {
                                return controller.isCanUseAppList();
                            }
                            return super.canReadInstalledPackages();
                        }

                        @Override
                        public List<String> getInstalledPackages() {
                            // Personalization off yields an empty list. Otherwise, with a
                            // controller, getPackages converts its PackageInfo list into package
                            // names.
                            boolean isCanUseAppList = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                            LogFactory.getDebugger().d(TAG, () -> "getInstalledPackages setSupportPersonalized: " + isCanUseAppList);
                            if (!isCanUseAppList) {
                                return new ArrayList<>();
                            }
                            if (controller != null) {
                                return getPackages();
                            }
                            return super.getInstalledPackages();
                        }

                        @Override
                        public String getAndroidId() {
                            // Unlike location and the app list, the android id and OAID callbacks
                            // do not check the personalization switch; only the controller
                            // decides.
                            if (controller != null) {
                                return controller.getAndroidId();
                            }
                            return super.getAndroidId();
                        }


                        @Override
                        public boolean canUseOaid() {
                            if (controller != null) {
                                return controller.isCanUseOaid();
                            }
                            return super.canUseOaid();

                        }

                        @Override
                        public String getOaid() {
                            if (controller != null) {
                                return controller.getDevOaid();
                            }
                            return super.getOaid();
                        }

                        @Override
                        public boolean canUseNetworkState() {
                            // 返回false不收集网络状态(wifi/运营商信息)
                            return false;
                        }

                        @Override
                        public boolean canUsePhoneState() {
                            // 返回false不收集手机状态
                            return false;
                        }

                    });

            // setStartCallback is looked up by reflection. If the lookup or invoke fails,
            // willInvokeStart becomes false and success is reported right after KsAdSDK.init
            // instead of waiting for a callback.
            boolean willInvokeStart = true;
            try {
                // 反射设置启动回调，SDK不支持时不调用start
                Method method = builder.getClass().getMethod("setStartCallback", KsInitCallback.class);
                // With the callback registered, the init result is left to onSuccess or onFail,
                // which are reached after start() is invoked below.
                method.invoke(builder, new KsInitCallback() {
                    @Override
                    public void onSuccess() {
                        LogFactory.getLogger().i(TAG, () -> "onSuccess");
                        callInitSuccess();
                    }

                    @Override
                    public void onFail(int code, String message) {
                        LogFactory.getLogger().i(TAG, () -> "onFail");

                        TBError adnInitError = TBError.ERROR_ADN_INIT.copy();
                        StringBuilder sb = new StringBuilder(adnInitError.getMessage());
                        // The SDK code and message are appended after the template message; for
                        // example, code 3 with message "x" adds "; 渠道初始化报错: 3; x".
                        sb.append(String.format("; 渠道初始化报错: %d; %s", code, message));
                        adnInitError.setMessage(sb.toString());

                        callInitFail(adnInitError.getErrorCode(), adnInitError.getMessage());
                    }
                });
            } catch (Throwable e) {
                if (LogFactory.getLogger().isDebug()) {
                    e.printStackTrace();
                }
                willInvokeStart = false;
            }

            // Runs before appId and appKey are set, so any value it puts in those two builder
            // fields is overwritten with the values from extra.
            callInitBefore(builder);

            SdkConfig sdkConfig = builder.appId(channelAppId)
                    .appKey(channelAppKey).build();
            // If the SDK is already initialised, success is reported at once and neither init nor
            // start runs again, so the newly built config is not applied.
            if (KsAdSDK.haseInit()) {
                LogFactory.getLogger().i(TAG, () -> "onSuccess");
                callInitSuccess();
            } else {
                KsAdSDK.init(context, sdkConfig);
                if (willInvokeStart) {
                    try {
                        Method start = KsAdSDK.class.getMethod("start");
                        start.invoke(null);
                    } catch (Throwable e) {
                        TBError adnInitError = TBError.ERROR_ADN_INIT.copy();
                        StringBuilder sb = new StringBuilder(adnInitError.getMessage());
                        sb.append("; 渠道初始化崩溃异常");
                        adnInitError.setMessage(sb.toString());
                        adnInitError.setInternalMsg(e.getMessage());

                        callInitFail(adnInitError.getErrorCode(), adnInitError.getMessage());
                    }
                } else {
                    LogFactory.getLogger().i(TAG, () -> "onSuccess");
                    callInitSuccess();
                }
            }
        } catch (Throwable throwable) {
            if (LogFactory.getLogger().isDebug()) {
                throwable.printStackTrace();
            }
            TBError adnInitError = TBError.ERROR_ADN_INIT.copy();
            adnInitError.setMessage(adnInitError.getMessage() + "; " + "渠道初始化崩溃异常");
            adnInitError.setInternalMsg(throwable.getMessage());

            callInitFail(adnInitError.getErrorCode(), adnInitError.getMessage());
        }
    }

    @Override
    public String getChannelAppId() {
        // 渠道Id
        return KsAdSDK.getAppId();
    }

    @Override
    public int baseOnToBidCustomAdapterVersion() {
        return 2;
    }

    /**
     * 获取当前adapter的版本号
     */
    @Override
    public int getAdapterSdkVersion() {
        return 50000;
    }

    /**
     * Null entries are skipped. A null controller, a null or empty list, or any exception yields a
     * new empty list, so the result is never null.
     */
    private List<String> getPackages() {
        try {
            if (controller != null) {
                List<PackageInfo> installedPackages = controller.getInstalledPackages();
                if (installedPackages != null && !installedPackages.isEmpty()) {
                    List<String> packageNames = new ArrayList<>();
                    for (int index = 0; index < installedPackages.size(); index++) {
                        PackageInfo packageInfo = installedPackages.get(index);
                        if (packageInfo != null) {
                            packageNames.add(packageInfo.packageName);
                        }
                    }
                    return packageNames;
                }
            }
        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    @Override
    public String getNetworkSdkVersion() {
        return KsAdSDK.getSDKVersion();
    }

    /**
     * 隐私状态更新消息
     */
    @Override
    public void notifyPrivacyStatusChange() {
        // Applies the same two switches as initializeADN so the SDK follows privacy changes made
        // after init. The location and app-list callbacks read the personalization switch on every
        // call, so they need no update here.
        try {
            LogFactory.getDebugger().d(TAG, () -> "notifyPrivacyStatusChange setProgrammaticRecommend: "
                    + WindMillAd.sharedAds().isProgrammaticRecommendOn() + ", setSupportPersonalized: " + WindMillAd.sharedAds().isPersonalizedAdvertisingOn());
            KsAdSDK.setPersonalRecommend(WindMillAd.sharedAds().isPersonalizedAdvertisingOn());
            // 设置/关闭程序化广告推荐
            if (WindMillAd.sharedAds().isProgrammaticRecommendSet()) {
                KsAdSDK.setProgrammaticRecommend(WindMillAd.sharedAds().isProgrammaticRecommendOn());
            }
        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
    }


    /**
     * onWin receives the parsed win and second prices; onLose receives a code from
     * getKSFailReasonCode and a filled AdExposureFailedReason.
     */
    public interface BidResultCallback {
        void onWin(long winEcpm, long secondEcpm);

        void onLose(int lossReason, AdExposureFailedReason adExposureFailedReason);
    }

    /**
     * Maps the four listed lose reasons to 1 through 4, for example CACHE_EXPIRED gives 3; null or
     * any other reason gives 0.
     */
    protected static Integer getKSFailReasonCode(WMBidResult.LoseReason loseReason) {
        if (loseReason == null) {
            return 0;
        }
        switch (loseReason) {
            case LOW_FLOOR_PRICE:
                return 1;
            case BID_FAIL:
                return 2;
            case CACHE_EXPIRED:
                return 3;
            case FILTER_PRODUCT:
                return 4;
        }
        return 0;
    }

    /**
     * Returns silently when either argument is null. Any exception while building or delivering
     * the result is logged and swallowed, so the callback may simply not be called.
     */
    public static void notifyBiddingResult(WMBidResult winNotifyInfo, BidResultCallback bidResultCallback) {
        if (winNotifyInfo == null) return;
        if (bidResultCallback == null) return;
        try {
            if (winNotifyInfo.isWin) {
                // Prices arrive as strings; for example, winEcpm "120" and lossEcpm "95" lead to
                // onWin(120, 95).
                long winPrice = NumberUtils.parseLong(winNotifyInfo.winEcpm);
                long lossPrice = NumberUtils.parseLong(winNotifyInfo.lossEcpm);
                LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: isWin=" + true + ", winEcpm=" + winPrice + ", lossEcpm=" + lossPrice);
                bidResultCallback.onWin(winPrice, lossPrice);
            } else {
                int isShow = 2; // 未上报时默认按无效处理
                int isClick = 2; // 未上报时默认按无效处理
                Integer ksFailCode = getKSFailReasonCode(winNotifyInfo.loseReason);// 快手定义的竞败原因

                // type is 1 only for adn 19 and 2 otherwise; it is used only in the log line.
                int type = winNotifyInfo.adn == 19 ? 1 : 2;
                // Reported show and click states replace the default 2 with the value from
                // getValue().
                if (winNotifyInfo.isShow != null) {
                    isShow = winNotifyInfo.isShow.getValue();
                }
                if (winNotifyInfo.isClick != null) {
                    isClick = winNotifyInfo.isClick.getValue();
                }
                final int finalIsShow = isShow;
                final int finalIsClick = isClick;

                AdExposureFailedReason adExposureFailedReason = new AdExposureFailedReason();// 快手广告单元损失上报参数
                adExposureFailedReason.setIsClick(finalIsClick); //竞胜方广告点击事件是否有效
                adExposureFailedReason.setIsShow(finalIsShow); // 竞胜方广告展示事件是否有效
                // Only adn codes 13, 16 and 21 get a fixed channel name; every other code is sent
                // as "other".
                String adnName = "other"; // 默认使用other
                if (winNotifyInfo != null) {
                    if (winNotifyInfo.adn == 13) {
                        adnName = "chuanshanjia";
                    } else if (winNotifyInfo.adn == 16) {
                        adnName = "guangdiantong";
                    } else if (winNotifyInfo.adn == 21) {
                        adnName = "baidu";
                    }
                }

                final String finalAdnName = adnName;
                adExposureFailedReason.setAdnName(adnName); // 竞胜方广告渠道
                // Developer name, title and win price are set only when non-empty, leaving the
                // report's own defaults otherwise.
                if (winNotifyInfo != null && !TextUtils.isEmpty(winNotifyInfo.adUserName)) {
                    adExposureFailedReason.setAdUserName(winNotifyInfo.adUserName); // 竞胜方广告的开发者名称
                }
                if (winNotifyInfo != null && !TextUtils.isEmpty(winNotifyInfo.adTitle)) {
                    adExposureFailedReason.setAdTitle(winNotifyInfo.adTitle); // 竞胜方广告名称
                }
                if (winNotifyInfo != null && !TextUtils.isEmpty(winNotifyInfo.winEcpm)) {
                    // The win price is parsed as an int here, while the win branch above parses
                    // prices as long.
                    adExposureFailedReason.setWinEcpm(NumberUtils.parseInt(winNotifyInfo.winEcpm)); // 竞胜价格
                }
                LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: isWin=" + false
                        + ", adnType=" + type
                        + ", isShow=" + finalIsShow
                        + ", IsClick=" + finalIsClick
                        + ", ksFailReasonCode=" + ksFailCode
                        + ", adnName=" + finalAdnName
                        + ", winEcpm=" + winNotifyInfo.winEcpm
                        + ", adTitle=" + winNotifyInfo.adTitle
                        + ", adUserName=" + winNotifyInfo.adUserName);
                bidResultCallback.onLose(ksFailCode, adExposureFailedReason);
            }
        } catch (Exception e) {
            LogFactory.getLogger().e(TAG, () -> "notifyBiddingResult error: " + e.getMessage());
        }
    }

    /**
     * Builds a new map holding llsid's string form under request_id; for example, llsid 123456
     * gives {request_id=123456}. It returns null when the map or llsid is missing, so callers must
     * handle null.
     */
    public static Map<String, Object> getRequestId(Map<String, Object> extraMap) {

        if (extraMap != null) {
            Object llsid = extraMap.get("llsid");
            LogFactory.getLogger().d(TAG, () -> "getRequestId " + llsid);
            if (llsid != null) {
                Map<String, Object> perRequest = new HashMap<>();
                perRequest.put("request_id", llsid.toString());
                LogFactory.getLogger().d(TAG, () -> "getRequestId " + perRequest);
                return perRequest;
            }
        }
        return null;
    }

    protected static Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra,
                                                         Map<String, Object> serverExtra) {

        try {
            // A missing placementId throws here and the method returns null. One trailing L or l
            // is dropped before parsing, so "900123L" becomes 900123.
            String adslId = (String) serverExtra.get("placementId");
            if (adslId.endsWith("L") || adslId.endsWith("l")) {
                adslId = adslId.substring(0, adslId.length() - 1);
            }
            Object playDirection = serverExtra.get("playDirection");
            int playUIDirection = 1; // 竖屏
            // Only the String "1" selects landscape (2); anything else, including an Integer 1,
            // keeps portrait (1).
            if (playDirection != null && playDirection.equals("1")) {
                playUIDirection = 2; // 横屏
            }
            Map<String, String> callbackExtraData = new HashMap<>();
            if (localExtra != null) {
                try {
                    Object tbUserId = localExtra.get("TB_UserId");
                    if (tbUserId != null) {
                        callbackExtraData.put("thirdUserId", (String) tbUserId);
                    }
                    // TB_UserId is removed from the caller's own localExtra map before
                    // serialising, so it is sent only as thirdUserId and the caller's map no
                    // longer has that key.
                    localExtra.remove("TB_UserId");
                    // If serialising fails, thirdUserId may already be set and the token request
                    // still goes ahead without extraData.
                    callbackExtraData.put("extraData", JSONSerializer.Serialize(localExtra));
                } catch (Exception e) {
                    if (LogFactory.getLogger().isDebug()) {
                        e.printStackTrace();
                    }
                }
            }

            KsScene ksScene = new KsScene.Builder(NumberUtils.parseLong(adslId))
                    .screenOrientation(playUIDirection)
                    .rewardCallbackExtraData(callbackExtraData) //激励回调透传给开发者的数据
                    .build();


            // A null or empty token gives null, the same result as any failure above.
            String token = KsAdSDK.getLoadManager().getBidRequestTokenV2(ksScene);

            if (!TextUtils.isEmpty(token)) {
                Map<String, String> ksBidding = new HashMap<>();
                ksBidding.put("sdkToken", token);
                return ksBidding;
            }

        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
