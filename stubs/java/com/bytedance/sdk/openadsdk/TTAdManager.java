// Stand-in for the CSJ SDK's manager `com.bytedance.sdk.openadsdk.TTAdManager`,
// written from the calls in com.velrilio.csj.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.UUID;

public class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    public String getSDKVersion() {
        // Fixed here, unlike the SDK's version.
        return "0.0.0-standin";
    }

    /** An opaque token naming the slot, the ad type and the user, unique per call. */
    public String getBiddingToken(AdSlot slot, boolean express, int adType) {
        return slot.codeId + "." + adType + "." + (slot.userId == null ? "" : slot.userId) + "." + UUID.randomUUID();
    }
}
