// Stand-in for the GDT SDK's common ad base `com.qq.e.ads.LiteAbstractAD` (splash, rewarded and
// interstitial ads), written from the calls in com.velrilio.gdt. A loaded ad stays valid for 30
// minutes until it is shown; bidding reports go to GDTAdSdk.events.
package com.qq.e.ads;

import android.content.Context;
import android.os.SystemClock;

import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.managers.GDTAdSdk;

import java.util.Map;

public abstract class LiteAbstractAD {
    protected final Context context;
    protected final String posId;
    protected final String token;
    private final Map<String, Object> extraInfo = GDTAdSdk.newExtraInfo();
    private final int ecpm = GDTAdSdk.ecpm;
    private LoadAdParams loadAdParams;
    private DownloadConfirmListener downloadConfirmListener;
    private long expireTimestamp;
    protected boolean shown;
    protected boolean destroyed;

    protected LiteAbstractAD(Context context, String posId, String token) {
        this.context = context;
        this.posId = posId;
        this.token = token;
    }

    /** Marks the ad loaded; returns the elapsed-realtime moment it expires. */
    protected long markLoaded() {
        expireTimestamp = SystemClock.elapsedRealtime() + GDTAdSdk.VALID_MS;
        return expireTimestamp;
    }

    public void sendWinNotification(Map<String, Object> info) {
        GDTAdSdk.events.add("win:" + posId + ":" + info);
    }

    public void sendLossNotification(Map<String, Object> info) {
        GDTAdSdk.events.add("loss:" + posId + ":" + info);
    }

    public void setLoadAdParams(LoadAdParams params) {
        loadAdParams = params;
    }

    public boolean isValid() {
        return expireTimestamp > 0 && !shown && !destroyed && SystemClock.elapsedRealtime() < expireTimestamp;
    }

    public int getECPM() {
        return expireTimestamp > 0 ? ecpm : -1;
    }

    public void setBidECPM(int price) {
        GDTAdSdk.events.add("bidECPM:" + posId + ":" + price);
    }

    public Map<String, Object> getExtraInfo() {
        return extraInfo;
    }

    public void setDownloadConfirmListener(DownloadConfirmListener listener) {
        // Only stored; this stub never calls it, unlike GDT, which asks it before an app download
        // starts.
        downloadConfirmListener = listener;
    }
}
