// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api): the switch a test sets, the record of
// bidding reports, the placeholder views, and the native ad the stand-in managers hand out.
package com.baidu.mobads.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public final class BdStandIn {
    /** Set only by a test: every load then reports no fill through the listener. */
    public static volatile boolean noFill;
    /** Price every loaded ad reports from getECPMLevel()/getPECPM(). */
    public static volatile int ecpm = 100;
    /** Set only by a test, when not -1: native ads are app downloads whose click moves the download to this status. */
    public static volatile int downloadStatus = -1;
    /** Bidding reports the adapters sent, e.g. "win:<placeId>:<price>". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    static final int NO_FILL = 204;
    /**
     * Request ids come from this local counter, shared by all stub ads (bd-1, bd-2 and so on),
     * whereas the SDK's request ids are assigned by its server.
     */
    private static int nextRequest = 1;

    private BdStandIn() {
    }

    static synchronized String nextRequestId() {
        return "bd-" + (nextRequest++);
    }

    /** The placeholder: a coloured "广告" body (tag "ad_body") and, if onClose is given, a close button (tag "ad_close"). */
    static FrameLayout placeholder(Context context, int color, Runnable onClick, Runnable onClose) {
        FrameLayout frame = new FrameLayout(context);
        TextView body = new TextView(context);
        body.setTag("ad_body");
        body.setText("广告");
        body.setGravity(Gravity.CENTER);
        body.setTextColor(Color.WHITE);
        body.setBackgroundColor(color);
        if (onClick != null) body.setOnClickListener(v -> onClick.run());
        frame.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (onClose != null) {
            TextView close = new TextView(context);
            close.setTag("ad_close");
            close.setText("关闭");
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

    /** Runs onShow once the view is in a window (at once if it already is). */
    static void whenShown(View view, Runnable onShow) {
        if (view.isAttachedToWindow()) {
            onShow.run();
            return;
        }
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
    static boolean showFullScreen(Context context, int color, Runnable onClick, Runnable onClose) {
        if (!(context instanceof Activity)) return false;
        Activity activity = (Activity) context;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return false;
        content.addView(placeholder(activity, color, onClick, onClose),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    /** A loaded native ad; its media is a placeholder "video" played by FeedPortraitVideoView or XNativeView. */
    static final class Response implements NativeResponse {
        final Context context;
        final String placeId;
        final String requestId = nextRequestId();
        /**
         * The price is fixed from ecpm when the ad is built, so changing ecpm afterwards leaves
         * loaded ads unchanged; in the SDK the price comes from the server's bid.
         */
        final String price = String.valueOf(ecpm);
        final BaiduNativeManager.PortraitVideoAdListener portraitListener;
        private AdInteractionListener listener;
        private AdDownloadWindowListener privacyListener;

        Response(Context context, String placeId, BaiduNativeManager.PortraitVideoAdListener portraitListener) {
            this.context = context;
            this.placeId = placeId;
            this.portraitListener = portraitListener;
        }

        /** A click on the portrait video view goes to the load listener. */
        void portraitClick() {
            if (portraitListener != null) portraitListener.onAdClick();
        }

        @Override
        public Object getAdDataForKey(String key) {
            return "request_id".equals(key) ? requestId : null;
        }

        @Override public String getECPMLevel() { return price; }
        @Override public String getPECPM() { return price; }
        @Override
        public void biddingSuccess(String price, LinkedHashMap<String, Object> info) {
            // Win and loss notices only append to events here; the SDK reports the bidding result
            // to its server.
            events.add("biddingSuccess:" + placeId + ":" + price);
        }

        @Override
        public void biddingFail(String reason, LinkedHashMap<String, Object> info) {
            events.add("biddingFail:" + placeId + ":" + reason + ":" + info);
        }

        @Override public String getTitle() { return "广告"; }
        @Override public String getDesc() { return "广告"; }
        @Override public String getIconUrl() { return null; }
        @Override public MaterialType getMaterialType() { return MaterialType.VIDEO; }
        @Override public String getImageUrl() { return null; }
        @Override public List<String> getMultiPicUrls() { return new ArrayList<>(); }
        @Override public int getAdActionType() { return downloadStatus == -1 ? 1 : 2; }
        @Override public int getDownloadStatus() { return downloadStatus == -1 ? 0 : downloadStatus; }
        @Override public String getActButtonString() { return "查看详情"; }
        @Override public int getMainPicHeight() { return 0; }
        @Override public int getMainPicWidth() { return 0; }
        @Override public String getBrandName() { return ""; }
        @Override public String getAppVersion() { return ""; }
        @Override public long getAppSize() { return 0; }
        @Override public String getAppPackage() { return ""; }
        @Override public String getPublisher() { return ""; }
        @Override public String getAppPrivacyLink() { return ""; }
        @Override public String getAppPermissionLink() { return ""; }
        @Override public String getAppFunctionLink() { return ""; }
        @Override public String getBaiduLogoUrl() { return null; }
        @Override public int getDuration() { return 0; }
        @Override public CustomizeMediaPlayer getCustomizeMediaPlayer() { return null; }

        @Override
        public void registerViewForInteraction(View container, List<View> clickViews, List<View> creativeViews, AdInteractionListener listener) {
            this.listener = listener;
            List<View> views = new ArrayList<>();
            if (clickViews != null) views.addAll(clickViews);
            if (creativeViews != null) views.addAll(creativeViews);
            for (View v : views) {
                if (v != null) v.setOnClickListener(clicked -> {
                    listener.onAdClick();
                    if (downloadStatus != -1) listener.onADStatusChanged();
                });
            }
            whenShown(container, listener::onADExposed);
        }

        @Override
        public void setAdPrivacyListener(AdDownloadWindowListener listener) {
            this.privacyListener = listener;
        }

        @Override
        public View renderShakeView(int width, int height, AdShakeViewListener listener) {
            if (context == null) return null;
            // The shake view is a static placeholder: a tap on its body, not a shake of the
            // device, calls onDismiss. Without a context no view is returned.
            return placeholder(context, Color.rgb(0x55, 0x55, 0x55), listener::onDismiss, null);
        }
    }

    /** A loaded express ad: its view is the placeholder; a click, the first time in a window and the close button report through the listeners set. */
    static final class Express implements ExpressResponse {
        final String placeId;
        final String price = String.valueOf(ecpm);
        private View view;
        private ExpressInteractionListener listener;
        private ExpressCloseListener closeListener;
        private ExpressDislikeListener dislikeListener;
        private ExpressAdDownloadWindowListener privacyListener;
        Activity activity;

        Express(Context context, String placeId) {
            this.placeId = placeId;
            if (context != null) {
                view = placeholder(context, Color.rgb(0x2e, 0x7d, 0x32), () -> {
                    if (listener != null) listener.onAdClick();
                }, () -> {
                    if (closeListener != null) closeListener.onAdClose(this);
                });
                whenShown(view, () -> {
                    if (listener != null) listener.onAdExposed();
                });
            }
        }

        @Override public View getExpressAdView() { return view; }
        @Override public String getECPMLevel() { return price; }
        @Override public String getPECPM() { return price; }
        @Override public int getStyleType() { return 0; }
        @Override public int getAdActionType() { return 1; }

        @Override
        public void biddingSuccess(String price, LinkedHashMap<String, Object> info) {
            events.add("biddingSuccess:" + placeId + ":" + price);
        }

        @Override
        public void biddingFail(String reason, LinkedHashMap<String, Object> info) {
            events.add("biddingFail:" + placeId + ":" + reason + ":" + info);
        }

        @Override
        public void setInteractionListener(ExpressInteractionListener listener) {
            this.listener = listener;
        }

        @Override
        public void setAdPrivacyListener(ExpressAdDownloadWindowListener listener) {
            privacyListener = listener;
        }

        @Override
        public void bindInteractionActivity(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void setAdDislikeListener(ExpressDislikeListener listener) {
            dislikeListener = listener;
        }

        @Override
        public void setAdCloseListener(ExpressCloseListener listener) {
            closeListener = listener;
        }

        @Override
        public void render() {
            ExpressInteractionListener l = listener;
            if (l == null) return;
            if (view == null) {
                l.onAdRenderFail(null, "no view", -1);
            } else {
                l.onAdRenderSuccess(view, view.getWidth(), view.getHeight());
            }
        }

        @Override
        public void destroy() {
            listener = null;
            closeListener = null;
            dislikeListener = null;
            privacyListener = null;
        }
    }
}
