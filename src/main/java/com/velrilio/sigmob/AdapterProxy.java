/*
 * Channel-level glue between the mediation core and the sigmob SDK. initializeADN copies the
 * host's personalization flag and privacy controller into the SDK, then runs the SDK's init and
 * start steps in sequence, reporting a single success or failure to the base class. The static
 * helpers are shared by the sigmob ad adapters: createExtOptions builds per-request options,
 * getBiddingToken builds the server-bid token map, castBiddingInfo turns a WMBidResult into the
 * win or loss map, and getMediaExtraOption copies options.
 */
package com.velrilio.sigmob;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.sigmob.windad.OnInitializationListener;
import com.sigmob.windad.OnStartListener;
import com.sigmob.windad.WindAdOptions;
import com.sigmob.windad.WindAds;
import com.sigmob.windad.WindCustomController;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.custom.WMCustomBaseAdapter;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Channel-level helpers of the sigmob adapters: initialization with the host's privacy settings, request options,
 * bidding tokens and win/loss notification maps.
 */
public class AdapterProxy extends WMCustomAdapterProxy {

    private static final String TAG = "sigmob." + AdapterProxy.class.getSimpleName();

    /**
     * Success is reported only after both init and start succeed; each failure path, including a
     * thrown exception, calls callInitFail once with the ERROR_ADN_INIT code. A null serverExtra,
     * or an appId that is not a String, throws inside the try and is reported as a crash failure.
     */
    @Override
    public void initializeADN(Context context, Map<String, Object> serverExtra) {
        try {
            String appId = (String) serverExtra.get("appId");
            String appKey = (String) serverExtra.get("appKey");
            LogFactory.getLogger().i(TAG, () -> "initializeADN: " + appId);
            // An empty appId stops here, before the SDK is touched.
            if (TextUtils.isEmpty(appId)) {
                TBError adError = TBError.ERROR_ADN_INIT.copy();
                adError.setMessage(adError.getMessage() + "; 渠道AppId为空");
                callInitFail(adError.getErrorCode(), adError.getMessage());
                return;
            }
            WindAds ads = WindAds.sharedAds();
            // Copied before init so the SDK starts with the host's current personalization choice;
            // notifyPrivacyStatusChange keeps it in step afterwards.
            ads.setPersonalizedAdvertisingOn(WindMillAd.sharedAds().isPersonalizedAdvertisingOn());
            WindAdOptions options = new WindAdOptions(appId, appKey);
            WMAdConfig adConfig = WindMillAd.sharedAds().getAdConfig();
            WMCustomController controller = adConfig == null ? null : adConfig.getCustomController();
            // Without a host controller, neither the sensor status nor a custom controller is set,
            // and the SDK keeps its own defaults.
            if (controller != null) {
                ads.setSensorStatus(controller.isCanUseSensor());
                // Each method asks the host controller at the moment the SDK queries it, so later
                // changes to the host's privacy answers are seen without re-initializing.
                options.setCustomController(new WindCustomController() {
                    @Override
                    public boolean isCanUseLocation() { return controller.isCanUseLocation(); }

                    @Override
                    public Location getLocation() { return controller.getLocation(); }

                    @Override
                    public boolean isCanUseAndroidId() { return controller.isCanUseAndroidId(); }

                    @Override
                    public boolean isCanUseAppList() { return controller.isCanUseAppList(); }

                    @Override
                    public boolean isCanUseOaid() { return controller.isCanUseOaid(); }

                    @Override
                    public String getDevOaid() { return controller.getDevOaid(); }
                });
            }
            // Passes the finished options to the base class before the SDK sees them.
            callInitBefore(options);
            ads.init(context, options, new OnInitializationListener() {
                @Override
                public void onInitializationSuccess() {
                    // Start is issued only from the init success callback, so callInitSuccess
                    // cannot run before initialization has completed.
                    ads.start(new OnStartListener() {
                        @Override
                        public void onStartSuccess() {
                            callInitSuccess();
                        }

                        @Override
                        public void onStartFail(String error) {
                            TBError adError = TBError.ERROR_ADN_INIT.copy();
                            callInitFail(adError.getErrorCode(), adError.getMessage() + "; " + error);
                        }
                    });
                }

                @Override
                public void onInitializationFail(String error) {
                    TBError adError = TBError.ERROR_ADN_INIT.copy();
                    callInitFail(adError.getErrorCode(), adError.getMessage() + "; " + error);
                }
            });
        } catch (Throwable e) {
            // The exception text goes into the internal message, which is not part of the message
            // passed to callInitFail.
            TBError adError = TBError.ERROR_ADN_INIT.copy();
            adError.setMessage(adError.getMessage() + "; 渠道初始化崩溃异常");
            adError.setInternalMsg(e.getMessage());
            callInitFail(adError.getErrorCode(), adError.getMessage());
        }
    }

    /**
     * Only the personalization flag needs pushing here, because the controller set at init already
     * reads the host's answers on every call.
     */
    @Override
    public void notifyPrivacyStatusChange() {
        WindAds.sharedAds().setPersonalizedAdvertisingOn(WindMillAd.sharedAds().isPersonalizedAdvertisingOn());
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
     * Options every sigmob request carries: how the mediation bids this source and for which user.
     */
    static Map<String, Object> createExtOptions(String tag, WMCustomBaseAdapter adapter) {
        Map<String, Object> options = new HashMap<>();
        options.put("bidding_type", adapter.getBiddingType());
        if (adapter.getUserId() != null) {
            options.put("user_id", adapter.getUserId());
        }
        LogFactory.getLogger().d(tag, () -> "createExtOptions: " + options);
        return options;
    }

    /**
     * The facts a server bid needs: user ("TB_UserId") and ad type from the 2nd map, placement from the 3rd.
     */
    static Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        // Returns null when placementId is missing or empty, and when anything throws, such as a
        // null serverExtra or a non-String placementId. Values from localExtra are stringified.
        // Example: placementId "p1" with TB_UserId 42 gives {placement_id=p1, user_id=42}; a null
        // localExtra gives only placement_id.
        try {
            String placementId = (String) serverExtra.get("placementId");
            if (TextUtils.isEmpty(placementId)) return null;
            Map<String, String> token = new HashMap<>();
            token.put("placement_id", placementId);
            Object userId = localExtra == null ? null : localExtra.get("TB_UserId");
            if (userId != null) token.put("user_id", String.valueOf(userId));
            Object adType = localExtra == null ? null : localExtra.get("adtype");
            if (adType != null) token.put("ad_type", String.valueOf(adType));
            return token;
        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A win carries the winning and the second price; a loss the winner's price, the reason and the winner as
     * sigmob names it.
     */
    static Map<String, Object> castBiddingInfo(WMBidResult bidResult) {
        // winPrice is set in both cases. A win adds the highest losing price. A loss adds the
        // reason, falling back to LoseReason.OTHER when none is set, and the winning adn's name as
        // getAdnName resolves it for this channel. A null bidResult throws a NullPointerException.
        Map<String, Object> map = new HashMap<>();
        map.put("winPrice", bidResult.winEcpm);
        if (bidResult.isWin) {
            map.put("highestLossPrice", bidResult.lossEcpm);
        } else {
            map.put("lossReason", bidResult.loseReason == null ? WMBidResult.LoseReason.OTHER.getValue() : bidResult.loseReason.getValue());
            map.put("adnId", WMBidResult.getAdnName(9, bidResult.adn));
        }
        return map;
    }

    /**
     * Returns a new mutable map in both cases, so callers can add entries without touching
     * saasOptions; null gives an empty map.
     */
    static Map<String, Object> getMediaExtraOption(Map<String, Object> saasOptions) {
        return saasOptions == null ? new HashMap<>() : new HashMap<>(saasOptions);
    }
}
