// Stand-in for the GDT SDK's splash ad `com.qq.e.ads.splash.SplashAD`, written from the calls in
// com.velrilio.gdt.SplashAdAdapter. fetchAdOnly() answers on the main thread (loaded, or no ad while
// GDTAdSdk.noFill is set); showAd() puts the placeholder into the container and reports the
// exposure; a tap on it is a click; its "跳过" button, or the end of a 5 s countdown while it is on
// screen, dismisses it.
package com.qq.e.ads.splash;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.LiteAbstractAD;
import com.qq.e.comm.managers.GDTAdSdk;

public class SplashAD extends LiteAbstractAD {
    static final long COUNTDOWN_MS = 5000;

    private final SplashADListener listener;
    private boolean dismissed;
    private final Runnable countdownOver = this::dismiss;

    public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelay) {
        this(context, posId, listener, fetchDelay, null);
    }

    public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelay, String token) {
        super(context, posId, token);
        this.listener = listener;
    }

    public void fetchAdOnly() {
        final boolean fill = !GDTAdSdk.noFill;
        GDTAdSdk.post(() -> {
            if (!fill) {
                listener.onNoAD(GDTAdSdk.noFillError());
                return;
            }
            listener.onADLoaded(markLoaded());
        });
    }

    public void showAd(ViewGroup container) {
        shown = true;
        View view = GDTAdSdk.placeholder(container.getContext(), "跳过", v -> {
            if (!dismissed) {
                listener.onADClicked();
            }
        }, v -> dismiss());
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                GDTAdSdk.main().removeCallbacks(countdownOver);
            }
        });
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        GDTAdSdk.post(() -> {
            listener.onADPresent();
            listener.onADExposure();
            // Sends one tick for the whole countdown, where the SDK ticks repeatedly as it counts
            // down.
            listener.onADTick(COUNTDOWN_MS);
        });
        GDTAdSdk.main().postDelayed(countdownOver, COUNTDOWN_MS);
    }

    private void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        GDTAdSdk.main().removeCallbacks(countdownOver);
        listener.onADDismissed();
    }
}
