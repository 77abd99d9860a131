// Stand-in for the mediation core's (com.velrilio.sdk) splash adapter base.
package com.velrilio.sdk.custom;

import android.view.ViewGroup;

import com.velrilio.sdk.base.WMAdapterError;

import java.util.Map;

public abstract class WMCustomSplashAdapter extends WMCustomBaseAdapter {
    public abstract void showAd(ViewGroup container, Map<String, Object> extra);

    public int getLoadTimeout() { return setting("loadTimeout", 5000); }

    public void callSplashAdShow() { report("SplashAdShow", null, null); }

    public void callSplashAdClick() { report("SplashAdClick", null, null); }

    public void callSplashAdClosed() { report("SplashAdClosed", null, null); }

    public void callSplashAdSkipped() { report("SplashAdSkipped", null, null); }

    public void callSplashAdShowError(WMAdapterError error) { report("SplashAdShowError", error, null); }
}
