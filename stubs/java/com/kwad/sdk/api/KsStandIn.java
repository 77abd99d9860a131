// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): the switch a test sets, the record of
// bidding reports, and the placeholder ads and views the stand-in load manager hands out.
package com.kwad.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kwad.sdk.api.model.AdExposureFailedReason;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KsStandIn {
    /** Set only by a test: every load then reports no fill through the listener. */
    public static volatile boolean noFill;
    /** Set only by a test: native ads are then image ads with no video view (else videos with no image list). */
    public static volatile boolean imageAd;
    /** Price every loaded ad reports from getECPM(). */
    public static volatile int ecpm = 100;
    /** Bidding reports the adapters sent, e.g. "setBidEcpm:123:150:100" or "reportAdExposureFailed:123:2:baidu:150". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    static final int NO_FILL = 204;
    private static int nextRequest = 1;

    private KsStandIn() {
    }

    static synchronized String nextRequestId() {
        return "ks-" + (nextRequest++);
    }

    /** The placeholder: a coloured "广告" body (tag "ad_body") and, if onClose is given, a close button (tag "ad_close"). */
    static FrameLayout placeholder(Context context, int color, String closeText, Runnable onClick, Runnable onClose) {
        FrameLayout frame = new FrameLayout(context);
        TextView body = new TextView(context);
        body.setTag("ad_body");
        body.setText("广告");
        body.setGravity(Gravity.CENTER);
        body.setTextColor(Color.WHITE);
        body.setBackgroundColor(color);
        body.setOnClickListener(v -> onClick.run());
        frame.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (onClose != null) {
            TextView close = new TextView(context);
            close.setTag("ad_close");
            close.setText(closeText);
            close.setTextColor(Color.WHITE);
            close.setOnClickListener(v -> {
                ViewGroup parent = (ViewGroup) frame.getParent();
                if (parent != null) parent.removeView(frame);
                onClose.run();
            });
            frame.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        return frame;
    }

    /** Runs onShow once, when the view first reaches a window. */
    static void onFirstAttach(View view, Runnable onShow) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                onShow.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /** Puts a full-screen placeholder over the activity's content; false when there is no activity. */
    static boolean showFullScreen(Activity activity, int color, Runnable onClick, Runnable onClose) {
        if (activity == null) return false;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return false;
        content.addView(placeholder(activity, color, "关闭", onClick, onClose),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    /** What every loaded ad shares: its placement, request id, price and bidding reports. */
    static class Ad {
        final long posId;
        final String requestId = nextRequestId();
        final int price = ecpm;
        boolean shown;

        Ad(KsScene scene) {
            this.posId = scene.posId;
        }

        /**
         * Records the report in events instead of sending it to the ad network, so a test can read
         * back the prices and reasons.
         */
        public void setBidEcpm(long winEcpm, long secondEcpm) {
            events.add("setBidEcpm:" + posId + ":" + winEcpm + ":" + secondEcpm);
        }

        public void reportAdExposureFailed(int reason, AdExposureFailedReason info) {
            events.add("reportAdExposureFailed:" + posId + ":" + reason + ":" + info.adnName + ":" + info.winEcpm);
        }

        public Map<String, Object> getMediaExtraInfo() {
            Map<String, Object> info = new HashMap<>();
            info.put("llsid", requestId);
            return info;
        }

        public int getECPM() {
            return price;
        }

        /**
         * Fixed values for every ad here, where the real SDK reports each loaded ad's own
         * interaction and material type.
         */
        public int getInteractionType() {
            return 2;
        }

        public int getMaterialType() {
            return 1;
        }

        public boolean isAdEnable() {
            return !shown;
        }
    }

    static final class Banner extends Ad implements KsBannerAd {
        Banner(KsScene scene) {
            super(scene);
        }

        /**
         * The video play config is ignored here; the banner is a static placeholder with nothing
         * to play.
         */
        @Override
        public View getView(Context context, BannerAdInteractionListener listener, KsAdVideoPlayConfig config) {
            View view = placeholder(context, Color.rgb(0x3a, 0x6e, 0xa5), "×", listener::onAdClicked, listener::onAdClose);
            onFirstAttach(view, listener::onAdShow);
            return view;
        }
    }

    static final class Splash extends Ad implements KsSplashScreenAd {
        Splash(KsScene scene) {
            super(scene);
        }

        @Override
        public View getView(Context context, SplashScreenAdInteractionListener listener) {
            View view = placeholder(context, Color.rgb(0xe0, 0x5a, 0x2b), "跳过", listener::onAdClicked, () -> {
                listener.onSkippedAd();
                listener.onAdShowEnd();
            });
            onFirstAttach(view, listener::onAdShowStart);
            return view;
        }
    }

    static final class Feed extends Ad implements KsFeedAd {
        private AdInteractionListener listener;
        private View view;

        Feed(KsScene scene) {
            super(scene);
        }

        @Override
        public void setAdInteractionListener(AdInteractionListener listener) {
            this.listener = listener;
        }

        /**
         * Ignored here, because the feed placeholder plays no video.
         */
        @Override
        public void setVideoPlayConfig(KsAdVideoPlayConfig config) {
        }

        @Override
        public View getFeedView(Context context) {
            if (view == null && context != null) {
                view = placeholder(context, Color.rgb(0x4c, 0x8c, 0x4a), "×",
                        () -> { if (listener != null) listener.onAdClicked(); },
                        () -> { if (listener != null) listener.onDislikeClicked(); });
                onFirstAttach(view, () -> { if (listener != null) listener.onAdShow(); });
            }
            return view;
        }

        @Override
        public void render(AdRenderListener renderListener) {
            if (view != null) {
                renderListener.onAdRenderSuccess(view);
            } else {
                renderListener.onAdRenderFailed(-1, "no view");
            }
        }
    }

    static final class Draw extends Ad implements KsDrawAd {
        private AdInteractionListener listener;
        private View view;
        boolean soundEnabled;

        Draw(KsScene scene) {
            super(scene);
        }

        @Override
        public void setAdInteractionListener(AdInteractionListener listener) {
            this.listener = listener;
        }

        @Override
        public View getDrawView(Context context) {
            if (view == null && context != null) {
                view = placeholder(context, Color.rgb(0x6a, 0x4c, 0x93), null,
                        () -> { if (listener != null) listener.onAdClicked(); }, null);
                onFirstAttach(view, () -> {
                    if (listener != null) {
                        listener.onAdShow();
                        listener.onVideoPlayStart();
                    }
                });
            }
            return view;
        }

        /**
         * Only stored in this stub; the placeholder has no sound to switch.
         */
        @Override
        public void setVideoSoundEnable(boolean enable) {
            soundEnabled = enable;
        }
    }

    static final class Native extends Ad implements KsNativeAd {
        private VideoPlayListener videoListener;

        Native(KsScene scene) {
            super(scene);
        }

        /**
         * Fixed texts, empty strings, zeros and nulls here, where a real native ad returns its
         * loaded creative's data.
         */
        @Override public String getAppName() { return ""; }
        @Override public String getProductName() { return "广告"; }
        @Override public String getActionDescription() { return "查看详情"; }
        @Override public int getMaterialType() { return imageAd ? 2 : 1; }
        @Override public List<KsImage> getImageList() { return imageAd ? new ArrayList<>() : null; }
        @Override public String getAdDescription() { return "广告"; }
        @Override public String getAppIconUrl() { return null; }
        @Override public String getAppVersion() { return ""; }
        @Override public long getAppPackageSize() { return 0; }
        @Override public String getAppPackageName() { return ""; }
        @Override public String getCorporationName() { return ""; }
        @Override public String getAppPrivacyUrl() { return ""; }
        @Override public String getPermissionInfo() { return ""; }
        @Override public String getPermissionInfoUrl() { return ""; }
        @Override public String getIntroductionInfoUrl() { return ""; }
        @Override public String getAdSourceLogoUrl(int type) { return null; }
        @Override public int getVideoHeight() { return 0; }
        @Override public int getVideoWidth() { return 0; }
        @Override public String getVideoUrl() { return null; }
        @Override public int getVideoDuration() { return 0; }

        /**
         * Does nothing in this stub, so no playback report is sent.
         */
        @Override
        public void reportAdVideoPlayStart() {
        }

        @Override
        public void reportAdVideoPlayEnd() {
        }

        /**
         * The listener is dropped here, so no download progress is ever reported.
         */
        @Override
        public void setDownloadListener(KsAppDownloadListener listener) {
        }

        @Override
        public void setVideoPlayListener(VideoPlayListener listener) {
            this.videoListener = listener;
        }

        /**
         * The config is ignored and no video plays; once the placeholder is attached, it only
         * fires the ready and start callbacks.
         */
        @Override
        public View getVideoView(Context context, KsAdVideoPlayConfig config) {
            if (imageAd) return null;
            View view = placeholder(context, Color.rgb(0x33, 0x33, 0x33), null, () -> { }, null);
            onFirstAttach(view, () -> {
                if (videoListener != null) {
                    videoListener.onVideoPlayReady();
                    videoListener.onVideoPlayStart();
                }
            });
            return view;
        }

        @Override
        public void registerViewForInteraction(Activity activity, ViewGroup container, Map<View, Integer> clickViews, AdInteractionListener listener) {
            register(container, new ArrayList<>(clickViews.keySet()), listener);
        }

        @Override
        public void registerViewForInteraction(ViewGroup container, List<View> clickViews, AdInteractionListener listener) {
            register(container, clickViews, listener);
        }

        private void register(ViewGroup container, List<View> clickViews, AdInteractionListener listener) {
            for (View v : clickViews) {
                if (v != null) v.setOnClickListener(clicked -> listener.onAdClicked(clicked, this));
            }
            if (container.isAttachedToWindow()) {
                listener.onAdShow(this);
            } else {
                onFirstAttach(container, () -> listener.onAdShow(this));
            }
        }
    }

    static final class Reward extends Ad implements KsRewardVideoAd {
        private RewardAdInteractionListener listener;

        Reward(KsScene scene) {
            super(scene);
        }

        @Override
        public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
            this.listener = listener;
        }

        /**
         * Instead of opening a video page, this stub lays a placeholder over the activity's
         * content. Its close button reports play end, reward verify and dismiss together, so the
         * reward needs no watch time.
         */
        @Override
        public void showRewardVideoAd(Activity activity, KsVideoPlayConfig config) {
            RewardAdInteractionListener l = listener;
            if (l == null) return;
            if (!showFullScreen(activity, Color.rgb(0xb0, 0x30, 0x60), l::onAdClicked, () -> {
                l.onVideoPlayEnd();
                l.onRewardVerify();
                l.onPageDismiss();
            })) {
                l.onVideoPlayError(-1, 0);
                return;
            }
            shown = true;
            l.onVideoPlayStart();
        }
    }

    static final class FullScreen extends Ad implements KsFullScreenVideoAd {
        private FullScreenVideoAdInteractionListener listener;

        FullScreen(KsScene scene) {
            super(scene);
        }

        @Override
        public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
            this.listener = listener;
        }

        /**
         * Uses the same overlay as the reward ad. Closing it reports play end and dismiss, with no
         * video played.
         */
        @Override
        public void showFullScreenVideoAd(Activity activity, KsVideoPlayConfig config) {
            FullScreenVideoAdInteractionListener l = listener;
            if (l == null) return;
            if (!showFullScreen(activity, Color.rgb(0x20, 0x80, 0x90), l::onAdClicked, () -> {
                l.onVideoPlayEnd();
                l.onPageDismiss();
            })) {
                l.onVideoPlayError(-1, 0);
                return;
            }
            shown = true;
            l.onVideoPlayStart();
        }
    }

    static final class Interstitial extends Ad implements KsInterstitialAd {
        private AdInteractionListener listener;

        Interstitial(KsScene scene) {
            super(scene);
        }

        @Override
        public void setAdInteractionListener(AdInteractionListener listener) {
            this.listener = listener;
        }

        @Override
        public void showInterstitialAd(Activity activity, KsVideoPlayConfig config) {
            AdInteractionListener l = listener;
            if (l == null) return;
            if (!showFullScreen(activity, Color.rgb(0x80, 0x60, 0x20), l::onAdClicked, () -> {
                l.onAdClosed();
                l.onPageDismiss();
            })) {
                l.onVideoPlayError(-1, 0);
                return;
            }
            shown = true;
            l.onAdShow();
            l.onVideoPlayStart();
        }
    }
}
