// Stand-in for the mediation core's (com.velrilio.sdk) base of each network's init proxy; the host creates one per
// network by its class name and initialises it once.
package com.velrilio.sdk.custom;

import android.content.Context;

import com.velrilio.sdk.common.logger.LogFactory;

import java.util.Map;

public abstract class WMCustomAdapterProxy {
    WMMediationHost.NetworkInit init;

    public abstract void initializeADN(Context context, Map<String, Object> serverExtra);

    public String getNetworkSdkVersion() { return ""; }

    public int baseOnToBidCustomAdapterVersion() { return 0; }

    public int getAdapterSdkVersion() { return 0; }

    public void notifyPrivacyStatusChange() { }

    public String getChannelAppId() { return null; }

    public void callInitBefore(Object config) {
        LogFactory.getLogger().i("WMCustomAdapterProxy", () -> getClass().getName() + " init before: " + config);
    }

    public void callInitSuccess() {
        if (init != null) init.finish(true, 0, null);
    }

    public void callInitFail(int code, String message) {
        if (init != null) init.finish(false, code, message);
    }
}
