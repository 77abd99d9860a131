// Stand-in for the CSJ SDK's loader `com.bytedance.sdk.openadsdk.TTAdNative` and its load listeners,
// written from the calls in com.velrilio.csj. Each load answers on the main thread through the
// listener the adapter passed: the requested ads, or "no fill" while TTAdSdk.noFill is set.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public interface DrawFeedAdListener {
        void onError(int code, String message);

        void onDrawFeedAdLoad(List<TTDrawFeedAd> ads);
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    public void loadExpressDrawFeedAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    private void loadExpress(final AdSlot slot, final NativeExpressAdListener listener) {
        // The no-fill switch is read when the load is called, before the post, so changing
        // TTAdSdk.noFill afterwards does not change this request's answer. This stub fetches
        // nothing over the network, unlike CSJ's loader, which requests ads from its servers.
        final boolean fill = !TTAdSdk.noFill;
        TTAdSdk.post(() -> {
            if (!fill) {
                listener.onError(TTAdSdk.NO_FILL_CODE, TTAdSdk.NO_FILL_MESSAGE);
                return;
            }
            List<TTNativeExpressAd> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, slot.adCount); i++) {
                ads.add(new TTNativeExpressAd(context, slot));
            }
            listener.onNativeExpressAdLoad(ads);
        });
    }

    public void loadFeedAd(final AdSlot slot, final FeedAdListener listener) {
        final boolean fill = !TTAdSdk.noFill;
        TTAdSdk.post(() -> {
            if (!fill) {
                listener.onError(TTAdSdk.NO_FILL_CODE, TTAdSdk.NO_FILL_MESSAGE);
                return;
            }
            List<TTFeedAd> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, slot.adCount); i++) {
                ads.add(new TTFeedAd(context, slot));
            }
            listener.onFeedAdLoad(ads);
        });
    }

    public void loadDrawFeedAd(final AdSlot slot, final DrawFeedAdListener listener) {
        final boolean fill = !TTAdSdk.noFill;
        TTAdSdk.post(() -> {
            if (!fill) {
                listener.onError(TTAdSdk.NO_FILL_CODE, TTAdSdk.NO_FILL_MESSAGE);
                return;
            }
            List<TTDrawFeedAd> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, slot.adCount); i++) {
                ads.add(new TTDrawFeedAd(context, slot));
            }
            listener.onDrawFeedAdLoad(ads);
        });
    }

    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
        final boolean fill = !TTAdSdk.noFill;
        TTAdSdk.post(() -> {
            if (!fill) {
                listener.onError(TTAdSdk.NO_FILL_CODE, TTAdSdk.NO_FILL_MESSAGE);
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd(context, slot);
            listener.onFullScreenVideoAdLoad(ad);
            // Both cached callbacks follow the load callback at once in this stub, since no video
            // is downloaded. In CSJ's SDK they follow the download of the video.
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        final boolean fill = !TTAdSdk.noFill;
        TTAdSdk.post(() -> {
            if (!fill) {
                listener.onError(TTAdSdk.NO_FILL_CODE, TTAdSdk.NO_FILL_MESSAGE);
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd(context, slot);
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    /**
     * The timeout is ignored in this stub: load and render success, or the no-fill failure, come
     * on the next main-thread turn. The two success callbacks come back to back.
     */
    public void loadSplashAd(final AdSlot slot, final CSJSplashAdListener listener, int timeout) {
        final boolean fill = !TTAdSdk.noFill;
        TTAdSdk.post(() -> {
            if (!fill) {
                listener.onSplashLoadFail(new CSJAdError(TTAdSdk.NO_FILL_CODE, TTAdSdk.NO_FILL_MESSAGE));
                return;
            }
            CSJSplashAd ad = new CSJSplashAd(context, slot);
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        });
    }
}
