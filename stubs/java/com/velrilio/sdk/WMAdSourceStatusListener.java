// Stand-in for the mediation core's (com.velrilio.sdk) per-source status listener.
package com.velrilio.sdk;

import com.velrilio.sdk.models.AdInfo;

public interface WMAdSourceStatusListener {
    void onAdSourceBiddingStart(AdInfo info);
    void onAdSourceBiddingSuccess(AdInfo info);
    void onAdSourceBiddingFailed(AdInfo info, WindMillError error);
    void onAdSourceLoadStart(AdInfo info);
    void onAdSourceLoadSuccess(AdInfo info);
    void onAdSourceLoadFailed(AdInfo info, WindMillError error);
}
