// Stand-in for the GDT ad SDK's entry point `com.qq.e.comm.managers.GDTAdSdk` (and the manager its
// `getGDTAdManger()` returns, whose name is not in the code), written from the calls in
// com.velrilio.gdt (never from the real SDK). It also holds what the whole GDT stand-in shares: the
// no-fill switch and eCPM a test may set, the record of the bidding reports the adapters send, the
// main-thread posting, and the plain placeholder view its ads show.
package com.qq.e.comm.managers;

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

import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GDTAdSdk {
    /** Set only by a test: while true every load answers "no ad" through the adapter's listener. */
    public static volatile boolean noFill;
    /** Set only by a test: the eCPM that ads loaded afterwards report. */
    public static volatile int ecpm;
    /**
     * Bidding reports the adapters sent, in order: "win:posId:{info}", "loss:posId:{info}" and
     * "bidECPM:posId:price" (setBidECPM before a show).
     */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** Stand-in internals shared by the GDT stand-in's packages (not GDT API). */
    public static final int AD_COLOR = 0xFF1FA463;
    public static final long VALID_MS = 30 * 60 * 1000L;

    private static final Manager MANAGER = new Manager();
    private static String appId;
    private static Handler main;

    private GDTAdSdk() {
    }

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    /**
     * Checks only that an app id was given; the SDK's start actually initializes the SDK.
     */
    public static void start(final OnStartListener listener) {
        post(() -> {
            if (appId == null || appId.isEmpty()) {
                listener.onStartFailed(new IllegalStateException("initWithoutStart must be called with an app id before start"));
            } else {
                listener.onStartSuccess();
            }
        });
    }

    public static Manager getGDTAdManger() {
        return MANAGER;
    }

    public static final class Manager {
        private final String buyerId = UUID.randomUUID().toString();

        private Manager() {
        }

        public String getBuyerId(Map<String, Object> options) {
            return buyerId;
        }

        public String getSDKInfo(String posId) {
            return "posId=" + posId + ";appId=" + appId;
        }
    }

    public static synchronized Handler main() {
        if (main == null || main.getLooper() != Looper.getMainLooper()) {
            main = new Handler(Looper.getMainLooper());
        }
        return main;
    }

    public static void post(Runnable r) {
        main().post(r);
    }

    public static AdError noFillError() {
        return new AdError(5004, "no ad to fill this request");
    }

    public static Map<String, Object> newExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("request_id", UUID.randomUUID().toString());
        return info;
    }

    /** A coloured "广告" block that reports taps on it and on its corner button (skip/close). */
    public static FrameLayout placeholder(Context context, String closeLabel, View.OnClickListener onClick, View.OnClickListener onClose) {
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
    public static void showFullScreen(Activity activity, View view) {
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** Runs r (posted) once the view is on screen, i.e. attached to a window. */
    public static void whenAttached(View view, final Runnable r) {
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
