// Stand-in for the Sigmob SDK's (com.sigmob.windad) facade: init, start, privacy switches.
package com.sigmob.windad;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.czhj.sdk.common.ClientMetadata;

public class WindAds {
    private static final WindAds INSTANCE = new WindAds();
    private static volatile String userId;

    private volatile boolean debug;
    private volatile boolean personalized = true;
    private volatile boolean programmaticRecommend = true;
    private volatile boolean sensor = true;
    private volatile WindAdOptions options;
    private volatile boolean started;

    public static WindAds sharedAds() { return INSTANCE; }

    public static void setUserId(String id) { userId = id; }

    public void setDebugEnable(boolean enable) { debug = enable; }

    public void setPersonalizedAdvertisingOn(boolean on) { personalized = on; }

    public void setProgrammaticRecommend(boolean on) { programmaticRecommend = on; }

    public void setSensorStatus(boolean on) { sensor = on; }

    /** Checks the ids and keeps the options; the listener hears back on the main thread. */
    public void init(Context context, WindAdOptions options, OnInitializationListener listener) {
        WindAdStandIn.MAIN.post(() -> {
            if (options == null || TextUtils.isEmpty(options.appId)) {
                listener.onInitializationFail("appId is empty");
                return;
            }
            this.options = options;
            listener.onInitializationSuccess();
        });
    }

    public void start(OnStartListener listener) {
        WindAdStandIn.MAIN.post(() -> {
            if (options == null) {
                listener.onStartFail("not initialized");
                return;
            }
            WindCustomController controller = options.customController;
            ClientMetadata.getInstance().setDefOAID(controller != null && controller.isCanUseOaid() ? controller.getDevOaid() : null);
            started = true;
            listener.onStartSuccess();
        });
    }

    /** True once init and start have succeeded; loads fail before that. */
    public boolean isStarted() { return started; }

    public void openPrivacyView(Context context) {
        // This stub only shows a toast with the personalised-ads state, where the Sigmob SDK opens
        // its privacy settings page.
        Toast.makeText(context, "Sigmob 隐私设置：个性化推荐" + (personalized ? "已开启" : "已关闭"), Toast.LENGTH_LONG).show();
    }
}
