// Stand-in for the CSJ SDK's splash ad `com.bytedance.sdk.openadsdk.CSJSplashAd`, written from the
// calls in com.velrilio.csj.SplashAdAdapter. Showing puts the placeholder into the container and
// reports the show; a tap on it is a click; its "跳过" button (or the end of a 5 s countdown) closes it.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CSJSplashAd extends StandInAd {
    static final int CLOSE_SKIP = 1;
    static final int CLOSE_COUNTDOWN = 2;
    static final long COUNTDOWN_MS = 5000;

    private SplashAdListener listener;
    private TTAppDownloadListener downloadListener;
    private View splashView;
    private boolean closed;
    private final Runnable countdownOver = () -> close(CLOSE_COUNTDOWN);

    CSJSplashAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    public void setPrice(Double price) {
        recordPrice(price);
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        this.downloadListener = listener;
    }

    public void showSplashView(ViewGroup container) {
        splashView = TTAdSdk.placeholder(container.getContext(), "跳过", v -> {
            SplashAdListener l = listener;
            if (l != null && !closed && !destroyed) {
                l.onSplashAdClick(this);
            }
        }, v -> close(CLOSE_SKIP));
        container.addView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TTAdSdk.post(() -> {
            SplashAdListener l = listener;
            if (l != null && !destroyed && !impressed) {
                impressed = true;
                l.onSplashAdShow(this);
            }
        });
        TTAdSdk.main().postDelayed(countdownOver, COUNTDOWN_MS);
    }

    private void close(int closeType) {
        if (closed || destroyed) {
            return;
        }
        closed = true;
        TTAdSdk.main().removeCallbacks(countdownOver);
        SplashAdListener l = listener;
        if (l != null) {
            l.onSplashAdClose(this, closeType);
        }
    }

    public View getSplashView() {
        return splashView;
    }

    public MediationManager getMediationManager() {
        return new MediationManager(this);
    }
}
