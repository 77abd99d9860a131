// Stand-in for the mediation core's (com.velrilio.sdk) banner adapter base.
package com.velrilio.sdk.custom;

import android.view.View;

import com.velrilio.sdk.base.WMAdapterError;

public abstract class WMCustomBannerAdapter extends WMCustomBaseAdapter {
    public abstract View getBannerView();

    public void callBannerAdShow() { report("BannerAdShow", null, null); }

    public void callBannerAdClick() { report("BannerAdClick", null, null); }

    public void callBannerAdClosed() { report("BannerAdClosed", null, null); }

    public void callBannerAdShowError(WMAdapterError error) { report("BannerAdShowError", error, null); }
}
