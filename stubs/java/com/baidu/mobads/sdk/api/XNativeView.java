// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api): the inline video view of a native ad; it shows a placeholder instead of a video.
// play (also reached by reflection from baidu.BdNativeUnifiedAdData) and pause/resume report through the listener set.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class XNativeView extends RelativeLayout {
    private NativeResponse ad;
    private INativeViewClickListener clickListener;
    private INativeVideoListener videoListener;
    private boolean playing;
    private boolean started;
    boolean mute;
    boolean showProgress;
    boolean useDownloadFrame;

    public XNativeView(Context context) {
        super(context);
        addView(BdStandIn.placeholder(context, Color.rgb(0x22, 0x22, 0x22), () -> {
            if (clickListener != null) clickListener.onNativeViewClick(this);
        }, null), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setShowProgress(boolean show) {
        showProgress = show;
    }

    public void setProgressBarColor(int color) {
    }

    public void setProgressBackgroundColor(int color) {
    }

    public void setProgressHeightInDp(int dp) {
    }

    public void setNativeItem(NativeResponse response) {
        ad = response;
    }

    public void setVideoMute(boolean mute) {
        this.mute = mute;
    }

    public void setUseDownloadFrame(boolean use) {
        useDownloadFrame = use;
    }

    public void setNativeViewClickListener(INativeViewClickListener listener) {
        clickListener = listener;
    }

    public void setNativeVideoListener(INativeVideoListener listener) {
        videoListener = listener;
    }

    /** Lays out the item; playback waits for play(). */
    public void render() {
    }

    /**
     * Plays no video in this stub: play only flips the playing state and calls the listener,
     * onRenderingStart on the first play and onResume after a pause. Baidu's view plays the ad's
     * video.
     */
    public void play() {
        if (playing || ad == null) return;
        playing = true;
        if (videoListener == null) return;
        if (started) {
            videoListener.onResume();
        } else {
            started = true;
            videoListener.onRenderingStart();
        }
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        if (videoListener != null) videoListener.onPause();
    }

    public void resume() {
        if (started) play();
    }

    public void stop() {
        playing = false;
        started = false;
    }

    public interface INativeViewClickListener {
        void onNativeViewClick(XNativeView view);
    }
}
