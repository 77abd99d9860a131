// Stand-in for the mediation core's (com.velrilio.sdk) part shared by the interstitial and reward adapter bases:
// the full-screen show, the ad activity's lifecycle hooks and the video reports.
package com.velrilio.sdk.custom;

import android.app.Activity;

import com.velrilio.sdk.base.WMAdapterError;

import java.util.HashMap;
import java.util.Map;

public abstract class WMCustomVideoAdapter extends WMCustomBaseAdapter {
    public abstract void showAd(Activity activity, HashMap<String, String> localExtra, Map<String, Object> extra);

    public int getFillType() { return setting("fillType", 1); }

    public void onCreate(Activity activity) { }

    public void onDestroy(Activity activity) { }

    public void callVideoAdShow() { report("VideoAdShow", null, null); }

    public void callVideoAdClick() { report("VideoAdClick", null, null); }

    public void callVideoAdClosed() { report("VideoAdClosed", null, null); }

    public void callVideoAdPlayComplete() { report("VideoAdPlayComplete", null, null); }

    public void callVideoAdSkipped() { report("VideoAdSkipped", null, null); }

    public void callVideoAdDownload() { report("VideoAdDownload", null, null); }

    public void callVideoAdPlayError(WMAdapterError error) { report("VideoAdPlayError", error, null); }
}
