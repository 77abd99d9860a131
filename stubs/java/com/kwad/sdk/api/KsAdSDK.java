// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): init, privacy switches and the load manager.
// Loads answer at once through the listener the adapter passed: ads, or no fill when KsStandIn.noFill is set.
package com.kwad.sdk.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * init keeps only the SdkConfig and ignores the context, so haseInit is true as soon as init has
 * run. The two recommend switches are stored, but nothing here reads them. getSDKVersion returns
 * the fixed "1.0" rather than the SDK's own version. Bid tokens are built from the position id and
 * a per-manager counter. Each fill holds max(1, adNum) ads, so an adNum of 0 or below still yields
 * one ad.
 */
public class KsAdSDK {
    private static volatile SdkConfig config;
    private static volatile boolean personalRecommend = true;
    private static volatile boolean programmaticRecommend = true;
    private static final KsLoadManager LOAD_MANAGER = new LoadManager();

    public static void setPersonalRecommend(boolean on) {
        personalRecommend = on;
    }

    public static void setProgrammaticRecommend(boolean on) {
        programmaticRecommend = on;
    }

    public static boolean haseInit() {
        return config != null;
    }

    public static void init(Context context, SdkConfig sdkConfig) {
        config = sdkConfig;
    }

    /** Called by reflection after init; reports through the start callback given to SdkConfig.Builder. */
    public static void start() {
        SdkConfig c = config;
        if (c == null || c.startCallback == null) return;
        if (c.appId == null || c.appId.isEmpty()) {
            c.startCallback.onFail(1, "appId is empty");
        } else {
            c.startCallback.onSuccess();
        }
    }

    public static String getAppId() {
        SdkConfig c = config;
        return c == null ? null : c.appId;
    }

    public static String getSDKVersion() {
        return "1.0";
    }

    public static KsLoadManager getLoadManager() {
        return LOAD_MANAGER;
    }

    private static final class LoadManager implements KsLoadManager {
        private int tokens;

        private static <T> List<T> ads(KsScene scene, Function<KsScene, T> make) {
            List<T> list = new ArrayList<>();
            for (int i = 0; i < Math.max(1, scene.adNum); i++) list.add(make.apply(scene));
            return list;
        }

        @Override
        public synchronized String getBidRequestTokenV2(KsScene scene) {
            return "ks-token:" + scene.posId + ":" + (++tokens);
        }

        @Override
        public void loadBannerAd(KsScene scene, BannerAdListener listener) {
            if (KsStandIn.noFill) listener.onError(KsStandIn.NO_FILL, "no fill");
            else listener.onBannerAdLoad(new KsStandIn.Banner(scene));
        }

        @Override
        public void loadInterstitialAd(KsScene scene, InterstitialAdListener listener) {
            if (KsStandIn.noFill) {
                listener.onError(KsStandIn.NO_FILL, "no fill");
                return;
            }
            List<KsInterstitialAd> list = ads(scene, KsStandIn.Interstitial::new);
            listener.onRequestResult(list.size());
            listener.onInterstitialAdLoad(list);
        }

        @Override
        public void loadFullScreenVideoAd(KsScene scene, FullScreenVideoAdListener listener) {
            if (KsStandIn.noFill) {
                listener.onError(KsStandIn.NO_FILL, "no fill");
                return;
            }
            List<KsFullScreenVideoAd> list = ads(scene, KsStandIn.FullScreen::new);
            listener.onFullScreenVideoResult(list);
            listener.onFullScreenVideoAdLoad(list);
        }

        @Override
        public void loadConfigFeedAd(KsScene scene, FeedAdListener listener) {
            if (KsStandIn.noFill) listener.onError(KsStandIn.NO_FILL, "no fill");
            else listener.onFeedAdLoad(ads(scene, KsStandIn.Feed::new));
        }

        @Override
        public void loadNativeAd(KsScene scene, NativeAdListener listener) {
            if (KsStandIn.noFill) listener.onError(KsStandIn.NO_FILL, "no fill");
            else listener.onNativeAdLoad(ads(scene, KsStandIn.Native::new));
        }

        @Override
        public void loadDrawAd(KsScene scene, DrawAdListener listener) {
            if (KsStandIn.noFill) listener.onError(KsStandIn.NO_FILL, "no fill");
            else listener.onDrawAdLoad(ads(scene, KsStandIn.Draw::new));
        }

        @Override
        public void loadRewardVideoAd(KsScene scene, RewardVideoAdListener listener) {
            if (KsStandIn.noFill) {
                listener.onError(KsStandIn.NO_FILL, "no fill");
                return;
            }
            List<KsRewardVideoAd> list = ads(scene, KsStandIn.Reward::new);
            listener.onRewardVideoResult(list);
            listener.onRewardVideoAdLoad(list);
        }

        @Override
        public void loadSplashScreenAd(KsScene scene, SplashScreenAdListener listener) {
            if (KsStandIn.noFill) {
                listener.onError(KsStandIn.NO_FILL, "no fill");
                return;
            }
            listener.onRequestResult(1);
            listener.onSplashScreenAdLoad(new KsStandIn.Splash(scene));
        }
    }
}
