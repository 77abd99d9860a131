// Stand-in for the mediation core's (com.velrilio.sdk) facade: start, privacy switches and config the adapters read.
package com.velrilio.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.custom.WMMediationHost;

public class WindMillAd {
    /** Result of init: 0 when started, otherwise an error code. */
    public interface InitCallback {
        void onInitComplete(int code);
    }

    private static final WindMillAd INSTANCE = new WindMillAd();

    private volatile boolean personalized = true;
    private volatile WMAdConfig adConfig;
    private volatile String appId;

    public static WindMillAd sharedAds() {
        return INSTANCE;
    }

    /** Starts the core for appId with the host app's config; reports once the configured networks have been initialised. */
    public void init(Context context, String appId, WMAdConfig config, InitCallback callback) {
        if (TextUtils.isEmpty(appId)) {
            callback.onInitComplete(TBError.ERROR_ADN_INIT.getErrorCode());
            return;
        }
        this.appId = appId;
        this.adConfig = config;
        WMMediationHost.initNetworks(context, () -> callback.onInitComplete(0));
    }

    public String getAppId() { return appId; }

    public boolean isPersonalizedAdvertisingOn() { return personalized; }

    public void setPersonalizedAdvertisingOn(boolean on) {
        personalized = on;
        WMMediationHost.notifyPrivacyStatusChange();
    }

    public WMAdConfig getAdConfig() { return adConfig; }

    public int getUserAge() { return 0; }

    public boolean isAdult() { return true; }

    public boolean isSupportMultiProcess() { return false; }

    public boolean isProgrammaticRecommendSet() { return false; }

    public boolean isProgrammaticRecommendOn() { return true; }

    public boolean isDebugEnable() { return false; }

    /** The core's privacy page: here a short notice of the current personalised-ads state. */
    public void openPrivacyView(Context context) {
        Toast.makeText(context, "广告隐私设置：个性化推荐" + (personalized ? "已开启" : "已关闭"), Toast.LENGTH_LONG).show();
    }
}
