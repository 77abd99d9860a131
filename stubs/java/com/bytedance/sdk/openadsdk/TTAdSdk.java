// Stand-in for the CSJ ad SDK's entry point `com.bytedance.sdk.openadsdk.TTAdSdk`, written from the
// calls in com.velrilio.csj (never from the real SDK). It also holds what the whole CSJ stand-in
// shares: the no-fill switch and price a test may set, the record of the bidding reports the
// adapters send, the main-thread posting, and the plain placeholder view its ads show.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TTAdSdk {
    /** Set only by a test: while true every load answers "no fill" through the adapter's listener. */
    public static volatile boolean noFill;
    /** Set only by a test: the "price" that ads loaded afterwards carry in their media extra info (null: none). */
    public static volatile String price;
    /**
     * Bidding reports the adapters sent, in order: "win:codeId:price", "loss:codeId:winnerPrice:reason:winBidder"
     * and "price:codeId:price" (setPrice before a show).
     */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    static final int NO_FILL_CODE = 404;
    static final String NO_FILL_MESSAGE = "no ad to fill this request";
    static final int AD_COLOR = 0xFF2F6FDF;

    private static final TTAdManager MANAGER = new TTAdManager();
    private static TTAdConfig config;
    private static boolean started;
    private static Handler main;

    private TTAdSdk() {
    }

    public interface Callback {
        void success();

        void fail(int code, String message);
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }

    public static boolean isSdkReady() {
        return started;
    }

    public static void init(Context context, TTAdConfig adConfig) {
        // This stub only keeps the config for start() to check; the CSJ SDK begins its own setup
        // here.
        config = adConfig;
    }

    public static void start(final Callback callback) {
        post(() -> {
            TTAdConfig c = config;
            if (c == null || c.appId == null || c.appId.isEmpty()) {
                callback.fail(4000, "init must be called with an app id before start");
            } else {
                started = true;
                callback.success();
            }
        });
    }

    public static void updateAdConfig(TTAdConfig adConfig) {
        config = adConfig;
    }

    static synchronized Handler main() {
        if (main == null || main.getLooper() != Looper.getMainLooper()) {
            main = new Handler(Looper.getMainLooper());
        }
        return main;
    }

    static void post(Runnable r) {
        main().post(r);
    }

    /** A coloured "广告" block that reports taps on it and on its corner button (skip/close). */
    static FrameLayout placeholder(Context context, String closeLabel, View.OnClickListener onClick, View.OnClickListener onClose) {
        FrameLayout box = new FrameLayout(context);
        TextView body = new TextView(context);
        body.setText("广告");
        body.setGravity(Gravity.CENTER);
        body.setTextColor(Color.WHITE);
        body.setBackgroundColor(AD_COLOR);
        body.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        body.setOnClickListener(onClick);
        box.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(context);
        close.setText(closeLabel);
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(0x80000000);
        close.setPadding(24, 12, 24, 12);
        close.setOnClickListener(onClose);
        box.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return box;
    }

    /** Full-screen formats cover the activity's content with the placeholder. */
    static void showFullScreen(Activity activity, View view) {
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** Runs r (posted) once the view is on screen, i.e. attached to a window. */
    static void whenAttached(View view, final Runnable r) {
        if (view.isAttachedToWindow()) {
            post(r);
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                post(r);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
