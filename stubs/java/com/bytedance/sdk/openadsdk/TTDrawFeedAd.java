// Stand-in for the CSJ SDK's self-render draw ad `com.bytedance.sdk.openadsdk.TTDrawFeedAd`,
// written from the calls in com.velrilio.csj (a feed ad shown full height in a vertical list).
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTDrawFeedAd extends TTFeedAd {
    private boolean canInterruptVideoPlay;
    private DrawVideoListener drawVideoListener;

    TTDrawFeedAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public interface DrawVideoListener {
        void onClickRetry();

        void onClick();
    }

    public void setCanInterruptVideoPlay(boolean can) {
        canInterruptVideoPlay = can;
    }

    public void setDrawVideoListener(DrawVideoListener listener) {
        drawVideoListener = listener;
    }
}
