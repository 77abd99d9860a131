// Stand-in for the mediation core's (com.velrilio.sdk) native adapter base.
package com.velrilio.sdk.custom;

import java.util.List;

public abstract class WMCustomNativeAdapter extends WMCustomBaseAdapter {
    List<WMCustomNativeAdData> loaded;

    public abstract boolean isExpressRender();

    public int getNativeSubType() { return setting("nativeSubType", 0); }

    public int getNativeAdType() { return setting("nativeAdType", 0); }

    public int getAdCount() { return setting("adCount", 1); }

    public void callLoadSuccess(List<WMCustomNativeAdData> list) {
        loaded = list;
        for (WMCustomNativeAdData data : list) data.adapter = this;
        callLoadSuccess();
    }
}
