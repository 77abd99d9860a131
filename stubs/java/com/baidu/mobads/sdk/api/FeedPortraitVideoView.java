// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api): the portrait video view of a native ad; it shows a placeholder instead of a video.
// A click on it goes to the portrait load listener; play/pause/resume report through the listener set.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class FeedPortraitVideoView extends RelativeLayout {
    private BdStandIn.Response ad;
    private IFeedPortraitListener listener;
    private boolean playing;
    private boolean started;
    boolean mute;
    boolean showProgress;
    boolean useDownloadFrame;

    public FeedPortraitVideoView(Context context) {
        super(context);
        addView(BdStandIn.placeholder(context, Color.rgb(0x22, 0x22, 0x22), () -> {
            if (ad != null) ad.portraitClick();
        }, null), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setShowProgress(boolean show) {
        showProgress = show;
    }

    public void setVideoMute(boolean mute) {
        this.mute = mute;
    }

    public void setUseDownloadFrame(boolean use) {
        useDownloadFrame = use;
    }

    public void setAdData(NativeResponse response) {
        ad = response instanceof BdStandIn.Response ? (BdStandIn.Response) response : null;
    }

    /**
     * The three progress-bar setters do nothing here, whereas the SDK styles the playback progress
     * bar with them.
     */
    public void setProgressBackgroundColor(int color) {
    }

    public void setProgressBarColor(int color) {
    }

    public void setProgressHeightInDp(int dp) {
    }

    public void setFeedPortraitListener(IFeedPortraitListener listener) {
        this.listener = listener;
    }

    /**
     * No video plays, so playCompletion and playError are never called, unlike the SDK's player.
     */
    public void play() {
        if (playing) return;
        playing = true;
        if (listener == null) return;
        if (started) {
            listener.playResume();
        } else {
            started = true;
            listener.playRenderingStart();
        }
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        if (listener != null) listener.playPause();
    }

    public void resume() {
        if (started) play();
    }

    public void stop() {
        playing = false;
        started = false;
    }
}
