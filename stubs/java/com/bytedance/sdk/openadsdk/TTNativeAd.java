// Stand-in for the CSJ SDK's native ad type `com.bytedance.sdk.openadsdk.TTNativeAd` and its
// interaction listener, written from the calls in com.velrilio.csj.CsjNativeFeedAdData.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

public class TTNativeAd extends StandInAd {
    TTNativeAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);

        void onAdCreativeClick(View view, TTNativeAd ad);

        void onAdShow(TTNativeAd ad);
    }
}
