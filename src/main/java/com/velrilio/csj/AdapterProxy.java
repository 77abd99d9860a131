/*
 * Connects the mediation framework to the ad network SDK. initializeADN reads the app id and
 * mediation flag from params, builds a TTAdConfig from global WindMillAd settings, starts the SDK
 * and reports the outcome through callInitSuccess or callInitFail. The privacy callbacks installed
 * on the config read the personalization flag and the stored custom controller at each call, so
 * later changes to either are seen without rebuilding. The built config is kept in a field so
 * notifyPrivacyStatusChange can rewrite its personalization data and push it to the SDK; until a
 * config has been built, that method does nothing. The static helpers turn bidding results, loss
 * reasons, channel ids, request ids and bidding tokens into the values the network's calls take.
 */
package com.velrilio.csj;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.LocationProvider;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTLocation;
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.models.WMBidResult;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdapterProxy extends WMCustomAdapterProxy {
    private static final String TAG = "csj.AdapterProxy";
    /**
     * Assigned only after the builder finishes in initializeADN; if initialization stops earlier
     * it stays null, which makes notifyPrivacyStatusChange a no-op.
     */
    private TTAdConfig ttAdConfig;
    /**
     * Assigned only when the global config supplies a controller, so a later init without one
     * keeps the earlier value; the callbacks read it when the SDK queries them, not when they are
     * built.
     */
    private WMCustomController controller;

    /**
     * Every failure path ends in callInitFail: an empty app id, an SDK start failure, or any
     * throwable from the setup, including a ClassCastException when appId is not a String or
     * useMediation is not a Boolean.
     */
    @Override
    public void initializeADN(final Context context, Map<String, Object> params) {
        try {
            Object appId = params.get("appId");
            Object useMediationValue = params.get("useMediation");
            // A missing flag means false; a present value is unboxed from a Boolean.
            boolean useMediation = useMediationValue != null ? (boolean) useMediationValue : false;

            LogFactory.getDebugger().d(TAG, () -> "initializeADN Start " );

            // TextUtils.isEmpty treats null and "" alike, so an absent appId also fails here and
            // returns before any SDK call.
            if (TextUtils.isEmpty((String) appId)) {
                TBError error = TBError.ERROR_ADN_INIT.copy();
                error.setMessage(error.getMessage() + "; 渠道AppId为空");
                callInitFail(error.getErrorCode(), error.getMessage());
                return;
            }

            String appName;
            // Any failure resolving the label, including a label that is not a String, falls back
            // to "unknown" instead of failing init.
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                appName = (String) packageManager.getApplicationLabel(applicationInfo);
            } catch (Throwable e) {
                appName = "unknown";
            }

            // The personal_ads_type entry defaults to "0" and becomes "1" only while personalized
            // advertising is on; notifyPrivacyStatusChange builds the same string again later.
            String data = "[{\"name\":\"personal_ads_type\",\"value\":\"0\"}]";
            LogFactory.getDebugger().d(TAG, () -> "setSupportPersonalized: " + WindMillAd.sharedAds().isPersonalizedAdvertisingOn());
            if(WindMillAd.sharedAds().isPersonalizedAdvertisingOn()) {
                data = "[{\"name\":\"personal_ads_type\",\"value\":\"1\"}]";
            }

            WMAdConfig wmAdConfig = WindMillAd.sharedAds().getAdConfig();
            if(wmAdConfig != null && wmAdConfig.getCustomController() != null) {
                controller = wmAdConfig.getCustomController();
            }

            final TTAdConfig.Builder ttAdConfigBuilder = new TTAdConfig.Builder();
            final int userAge = WindMillAd.sharedAds().getUserAge();
            final boolean adult = WindMillAd.sharedAds().isAdult();
            final boolean supportMultiProcess = WindMillAd.sharedAds().isSupportMultiProcess();
            LogFactory.getDebugger().d(TAG, () -> "adult: " + adult + "; userAge: " + userAge + "; supportMultiProcess: " + supportMultiProcess);
            // adult overrides the age; otherwise 18 or more maps to group 0, 15 to 17 to group 1,
            // and anything lower, including 0 or a negative value, to group 2, so a non-adult
            // userAge of 16 gives 1.
            if (adult) {
                ttAdConfigBuilder.setAgeGroup(0);
            } else {
                if (userAge >= 18) {
                    ttAdConfigBuilder.setAgeGroup(0);
                } else if (userAge >= 15) {
                    ttAdConfigBuilder.setAgeGroup(1);
                } else {
                    ttAdConfigBuilder.setAgeGroup(2);
                }
            }

            ttAdConfigBuilder.titleBarTheme(1)
                    .data(data)
                    .allowShowNotify(true)
                    .directDownloadNetworkType(4, 6, 5, 3, 2, 1);

            // The callbacks below run when the SDK queries them, not now; each reads the
            // personalization flag and the controller field at that moment.
            ttAdConfigBuilder.appId((String) appId)
                    .appName(appName)
                    .supportMultiProcess(supportMultiProcess)
                    .customController(new TTCustomController() {
                        @Override
                        public boolean isCanUseLocation() {
                            // With personalization off, location is refused before the controller
                            // is asked, so the controller cannot allow it; otherwise the
                            // controller decides, and with no controller the default answer
                            // applies.
                            final boolean support = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                            LogFactory.getDebugger().d(TAG, () -> "isCanUseLocation setSupportPersonalized: " + support);
                            if(!support) {
                                return false;
                            }
                            if(AdapterProxy.this.controller != null) {
                                return AdapterProxy.this.controller.isCanUseLocation();
                            }
                            return super.isCanUseLocation();
                        }

                        @Override
                        public LocationProvider getTTLocation() {
                            // A location is supplied only when personalization is on and the
                            // controller returns one; every other case falls back to the default
                            // provider.
                            final boolean support = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                            LogFactory.getDebugger().d(TAG, () -> "getTTLocation setSupportPersonalized: " + support);
                            if(!support) {
                                return super.getTTLocation();
                            }
                            if(AdapterProxy.this.controller != null) {
                                if(AdapterProxy.this.controller.getLocation() != null) {
                                    return new TTLocation(AdapterProxy.this.controller.getLocation().getLatitude(), AdapterProxy.this.controller.getLocation().getLongitude());
                                }
                            }
                            return super.getTTLocation();
                        }

                        @Override
                        public boolean alist() {
                            // Gated like isCanUseLocation: false when personalization is off, then
                            // the controller's isCanUseAppList answer, then the default.
                            final boolean support = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                            LogFactory.getDebugger().d(TAG, () -> "isCanUseAppList setSupportPersonalized: " + support);
                            if(!support) {
                                return false;
                            }
                            if(AdapterProxy.this.controller != null) {
                                return AdapterProxy.this.controller.isCanUseAppList();
                            }
                            return super.alist();
                        }

                        @Override
                        public boolean isCanUseWriteExternal() {
                            // This and the following delegates up to the audio permission are not
                            // gated by personalization: the controller answers when present,
                            // otherwise the default does.
                            if(AdapterProxy.this.controller != null) {
                                return AdapterProxy.this.controller.isCanUseWriteExternal();
                            }
                            return super.isCanUseWriteExternal();
                        }

                        @Override
                        public String getDevOaid() {
                            if(AdapterProxy.this.controller != null) {
                                return AdapterProxy.this.controller.getDevOaid();
                            }
                            return super.getDevOaid();
                        }

                        @Override
                        public boolean isCanUseAndroidId() {
                            if(AdapterProxy.this.controller != null) {
                                return AdapterProxy.this.controller.isCanUseAndroidId();
                            }
                            return super.isCanUseAndroidId();
                        }

                        @Override
                        public String getAndroidId() {
                            if(AdapterProxy.this.controller != null) {
                                return AdapterProxy.this.controller.getAndroidId();
                            }
                            return super.getAndroidId();
                        }

                        @Override
                        public boolean isCanUsePermissionRecordAudio() {
                            if(AdapterProxy.this.controller != null) {
                                return AdapterProxy.this.controller.isCanUsePermissionRecordAudio();
                            }
                            return super.isCanUsePermissionRecordAudio();
                        }

                        @Override
                        public boolean isCanUsePhoneState() {
                            // Phone state and Wi-Fi state are refused unconditionally, whatever
                            // the controller or the personalization flag says.
                            return false;
                        }

                        @Override
                        public boolean isCanUseWifiState() {
                            return false;
                        }

                        @Override
                        public Map<String, Object> userPrivacyConfig() {
                            // Without a controller the returned map is empty and carries no
                            // motion_info entry.
                            Map<String, Object> map = new HashMap<>();
                            if(AdapterProxy.this.controller != null) {
                                LogFactory.getDebugger().d(TAG, () -> "getSensorStatus: " + controller.isCanUseSensor());
                                //0:限制不能使用摇一摇，1:允许使用摇一摇
                                map.put("motion_info", controller.isCanUseSensor() ? 1 : 0);
                            }
                            return map;
                        }

                        @Override
                        public IMediationPrivacyConfig getMediationPrivacyConfig() {
                            // A new privacy object is built on every call, and its answers are
                            // also read at query time.
                            return new MediationPrivacyConfig() {
                                @Override
                                public boolean isCanUseOaid() {
                                    if(AdapterProxy.this.controller != null) {
                                        return AdapterProxy.this.controller.isCanUseOaid();
                                    }
                                    return super.isCanUseOaid();
                                }

                                @Override
                                public boolean isProgrammaticRecommend() {
                                    // The global recommendation choice is passed on only after it
                                    // has been explicitly set; until then the default answer
                                    // stands.
                                    if(WindMillAd.sharedAds().isProgrammaticRecommendSet()) {
                                        LogFactory.getDebugger().d(TAG, () -> "isProgrammaticRecommend: " + WindMillAd.sharedAds().isProgrammaticRecommendOn());
                                        return WindMillAd.sharedAds().isProgrammaticRecommendOn();
                                    }
                                    return super.isProgrammaticRecommend();
                                }
                            };
                        }
                    });

            // useMediation is called by reflection, so the adapter still runs against builders
            // that lack that method; in that case the error is logged and init continues without
            // it.
            try {
                Method useMediationMethod = ttAdConfigBuilder.getClass().getMethod("useMediation", boolean.class);
                useMediationMethod.invoke(ttAdConfigBuilder, useMediation);
                LogFactory.getDebugger().d(TAG, () -> "useMediation: " + useMediation);
            } catch (Throwable e) {
                LogFactory.getLogger().e(TAG, () -> "not support useMediation method");
                if (LogFactory.getLogger().isDebug()) {
                    e.printStackTrace();
                }
            }

            // callInitBefore receives the builder before build(), so any change made there becomes
            // part of the config; the built config is kept for notifyPrivacyStatusChange.
            callInitBefore(ttAdConfigBuilder);
            ttAdConfig = ttAdConfigBuilder.build();
            // When the SDK is already ready, success is reported at once and this new config is
            // not passed to init, though it is still stored in the field.
            if (TTAdSdk.isSdkReady()) {
                //已经初始化成功
                callInitSuccess();
            } else {
                // Completion is asynchronous: success or failure arrives through the callback, and
                // a failure appends the SDK's code and message to the init error.
                TTAdSdk.init(context, ttAdConfig);
                TTAdSdk.start(new TTAdSdk.Callback() {
                    @Override
                    public void success() {
                        LogFactory.getLogger().i(TAG, () -> "success" );
                        AdapterProxy.this.callInitSuccess();
                    }

                    @Override
                    public void fail(int code, String message) {
                        LogFactory.getLogger().i(TAG, () -> "fail: " + code + ":" + message );
                        TBError error = TBError.ERROR_ADN_INIT.copy();
                        error.setMessage(error.getMessage() + String.format("; 渠道初始化报错: %d; %s", code, message));
                        AdapterProxy.this.callInitFail(error.getErrorCode(), error.getMessage());
                    }
                });
            }

        } catch (Throwable e) {
            // Any throwable from the whole setup is turned into the same init error, with the
            // exception message kept as internal detail.
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
            TBError error = TBError.ERROR_ADN_INIT.copy();
            error.setMessage(error.getMessage() + "; 渠道初始化崩溃异常");
            error.setInternalMsg(e.getMessage());
            callInitFail(error.getErrorCode(), error.getMessage());
        }
    }

    @Override
    public String getNetworkSdkVersion() {
        return TTAdSdk.getAdManager().getSDKVersion();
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
     * Rewrites only the personal_ads_type data on the stored config and pushes it with
     * updateAdConfig; errors are logged rather than thrown.
     */
    @Override
    public void notifyPrivacyStatusChange() {
        try {
            if (ttAdConfig != null) {
                String data = "[{\"name\":\"personal_ads_type\",\"value\":\"0\"}]";
                LogFactory.getDebugger().d(TAG, () -> "notifyPrivacyStatusChange setSupportPersonalized: " + WindMillAd.sharedAds().isPersonalizedAdvertisingOn());
                if(WindMillAd.sharedAds().isPersonalizedAdvertisingOn()) {
                    data = "[{\"name\":\"personal_ads_type\",\"value\":\"1\"}]";
                }
                ttAdConfig.setData(data);
                TTAdSdk.updateAdConfig(ttAdConfig);
            }
        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
            LogFactory.getLogger().e(TAG, () -> "notifyPrivacyStatusChange error: " + e.getMessage());
        }
    }

    /**
     * Pulls the first run of digits after "reason:" and optional spaces, so "load error reason:
     * 12" gives "12" and "reason:7x" gives "7"; null, empty or unmatched text gives "".
     */
    protected static String getReason(String errorMessage) {
        try {
            if (!TextUtils.isEmpty(errorMessage)) {
                Pattern pattern = Pattern.compile("reason:[\\ ]*(\\d+)");
                Matcher matcher = pattern.matcher(errorMessage);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        } catch (Exception ex) {
            if (LogFactory.getLogger().isDebug()) {
                ex.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Translates the framework's lose reason into the fixed code string sent with a loss; null
     * input or any unlisted enum value yields null.
     */
    protected static String getTTReason(WMBidResult.LoseReason loseReason) {
        if (loseReason == null) {
            return null;
        }
        switch (loseReason) {
            case TIMEOUT:
                return "2";
            case LOW_FLOOR_PRICE:
                return "100";
            case BID_FAIL:
                return "102";
            case CACHE_EXPIRED:
                return "201";
            case OTHER:
                return "1";
            default:
                return null;
        }
    }

    /**
     * Does nothing when either argument is null. A win reports the parsed lossEcpm, so that field
     * must hold numeric text; a loss reports the parsed winEcpm (null when absent), the mapped
     * reason and the mapped channel.
     */
    public static void notifyBiddingResult(WMBidResult bidResult, BidResultCallback callback) {
        if (bidResult != null && callback != null) {
            if (bidResult.isWin) {
                callback.win(Double.parseDouble(bidResult.lossEcpm));
                LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: win " + bidResult.isWin + " auctionBidToWin: " + bidResult.lossEcpm);
            } else {
                Double winBid = null;
                if (bidResult.winEcpm != null) {
                    winBid = Double.parseDouble(bidResult.winEcpm);//竞胜价
                }
                String lossReason = getTTReason(bidResult.loseReason);
                String winBidder = getTTChannel(bidResult.adn);//竞胜渠道

                // The copy is needed because winBid is reassigned above and so cannot be captured
                // by the logging lambda, while auctionPrice is effectively final.
                Double auctionPrice = winBid;
                LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: loss auctionPrice " + auctionPrice + " lossReason: " + lossReason + " winBidder " + winBidder);
                callback.loss(winBid, lossReason, winBidder);//竞胜方信息
            }
        }
    }

    /**
     * Maps the framework's network id to the channel label used in loss reports; an id outside the
     * eight listed cases, such as 0, gives null, which then reaches callback.loss as the winner.
     */
    protected static String getTTChannel(int adn) {
        switch (adn) {
            case 5:
                return "applovin";

            case 7:
                return "is";

            case 19:
                return "kuai";

            case 21:
                return "bqt";

            case 11:
                return "admob";

            case 12:
                return "tapjoy";

            case 15:
                return "fan";

            case 16:
                return "ylh";

            default:
                return null;
        }
    }

    /**
     * Returns a new one-entry map holding only "request_id", or null when the media extra info or
     * the value is absent.
     */
    protected static Map<String,Object> getRequestId(Map<String, Object> mediaExtraInfo) {
        // Exceptions from the lookup are swallowed and lead to the same null result.
        if(mediaExtraInfo != null) {
            try {
                Object requestId = mediaExtraInfo.get("request_id");
                if(requestId != null) {
                    Map<String,Object> result = new HashMap<>();
                    result.put("request_id", requestId);
                    return result;
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * adType defaults to 7 when the token is null. A missing or non-int "adtype" throws inside the
     * inner try after TB_UserId was read, so userId is kept and adType stays 7. A non-String
     * "TB_UserId" also throws there, before "adtype" is read, so adType stays 7 as well. Returns
     * null on an empty token or any failure.
     */
    protected static Map<String,String> getBiddingToken(Context context, Map<String,Object> token, Map<String, Object> params) {
        try {
            // A null params map or a non-String placementId throws here and is caught by the outer
            // handler, giving null.
            String placementId = (String)params.get("placementId");
            String userId = "";
            int adType = 7;
            if(token != null) {
                try {
                    Object userIdValue = token.get("TB_UserId");
                    if(userIdValue != null) {
                        userId = (String)userIdValue;
                    }
                    adType = (int) token.get("adtype");
                } catch (Exception ex) {
                    if (LogFactory.getLogger().isDebug()) {
                        ex.printStackTrace();
                    }
                }
            }

            // The slot carries only the placement, deep-link support and user id; the token
            // request passes true and the resolved adType with it, so a token map holding adtype 1
            // requests with 1 instead of the default 7.
            AdSlot.Builder adSlotBuilder = new AdSlot.Builder();
            adSlotBuilder.setCodeId(placementId).setSupportDeepLink(true).setUserID(userId);
            String biddingToken = TTAdSdk.getAdManager().getBiddingToken(adSlotBuilder.build(), true, adType);
            if (!TextUtils.isEmpty(biddingToken)) {
                Map<String, String> biddingTokenMap = new HashMap<>();
                biddingTokenMap.put("token", biddingToken);
                return biddingTokenMap;
            }
        } catch (Exception ex) {
            if (LogFactory.getLogger().isDebug()) {
                ex.printStackTrace();
            }
        }
        return null;
    }
}
