// Stand-in machinery shared by the Sigmob SDK stand-ins (com.sigmob.windad): the switches a test or the start may
// set (no fill, the price bid), the bidding notices received, the resumed activity and the plain placeholder ad view.
package com.sigmob.windad;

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

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WindAdStandIn {
    /** When true every load reports no fill. */
    public static volatile boolean noFill;
    /** The price every loaded ad bids. */
    public static volatile String ecpm = "100";
    /** How long a load takes before it answers (a test may make it slower than the app waits). */
    public static volatile long loadDelayMs;
    /** "win <placement> <info>" / "loss <placement> <info>", in the order the notices arrived. */
    public static final List<String> biddingNotices = new CopyOnWriteArrayList<>();

    public static final int ERROR_NO_FILL = 200000;
    public static final int ERROR_NOT_READY = 600900;

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private WindAdStandIn() { }

    /** The content view of the resumed activity, where full-screen ads are shown; null if none. */
    static ViewGroup fullScreenContainer() {
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field activities = threadClass.getDeclaredField("mActivities");
            activities.setAccessible(true);
            for (Object record : ((Map<?, ?>) activities.get(thread)).values()) {
                Field activityField = record.getClass().getDeclaredField("activity");
                Field pausedField = record.getClass().getDeclaredField("paused");
                activityField.setAccessible(true);
                pausedField.setAccessible(true);
                Activity activity = (Activity) activityField.get(record);
                if (activity != null && !pausedField.getBoolean(record) && !activity.isFinishing()) {
                    return activity.findViewById(android.R.id.content);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
        return null;
    }

    /** A plain ad: a coloured panel saying "广告" (tap = click) with a corner button (tap = close or skip). */
    static View placeholder(Context context, String closeLabel, Runnable onClick, Runnable onClose) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackgroundColor(Color.rgb(0xF2, 0xB8, 0x4B));
        TextView ad = new TextView(context);
        ad.setText("广告");
        ad.setTextSize(28);
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(v -> onClick.run());
        panel.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(context);
        close.setText(closeLabel);
        close.setTextSize(16);
        close.setPadding(32, 16, 32, 16);
        close.setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        close.setTextColor(Color.WHITE);
        close.setOnClickListener(v -> onClose.run());
        panel.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return panel;
    }
}
