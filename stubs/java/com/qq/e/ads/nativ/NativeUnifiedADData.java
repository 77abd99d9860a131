// Stand-in for the GDT SDK's self-render ad `com.qq.e.ads.nativ.NativeUnifiedADData` (and the
// host-played video its `getCustomizeVideo()` returns, whose name is not in the code), written from
// the calls in com.velrilio.gdt. It is a plain image ad with no app download and no video: the host
// draws it from the title/description, image views get a solid placeholder colour, taps on the views
// bound as clickable are clicks, and the bound container coming on screen is the exposure. Bidding
// reports go to GDTAdSdk.events.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.managers.GDTAdSdk;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A plain image ad built locally with a fixed title and description and no images, video or app
 * download, unlike the GDT SDK's server-supplied ads; clicks and one exposure reach the event
 * listener until destroy().
 */
public class NativeUnifiedADData {
    private final String posId;
    private final Map<String, Object> extraInfo = GDTAdSdk.newExtraInfo();
    private final int ecpm = GDTAdSdk.ecpm;
    private NativeADEventListener eventListener;
    private NativeADMediaListener mediaListener;
    private DownloadConfirmListener downloadConfirmListener;
    private boolean exposed;
    private boolean destroyed;

    NativeUnifiedADData(String posId) {
        this.posId = posId;
    }

    /** The video a host plays itself; the stand-in's ads have none. */
    public interface CustomizeVideo {
        String getVideoUrl();

        void reportVideoPreload();

        void reportVideoStart();

        void reportVideoPause(long position);

        void reportVideoResume(long position);

        void reportVideoCompleted();

        void reportVideoError(long position, int errorCode, int extraCode);
    }

    public String getTitle() {
        return "广告";
    }

    public String getDesc() {
        return "广告位 " + posId;
    }

    public String getIconUrl() {
        return null;
    }

    public int getAdPatternType() {
        return NativeExpressADView.PATTERN_IMAGE;
    }

    public boolean isAppAd() {
        return false;
    }

    public boolean isWeChatCanvasAd() {
        return false;
    }

    public int getAppStatus() {
        return 0;
    }

    public String getImgUrl() {
        return null;
    }

    public List<String> getImgList() {
        return Collections.emptyList();
    }

    public int getPictureWidth() {
        return 0;
    }

    public int getPictureHeight() {
        return 0;
    }

    public int getVideoDuration() {
        return 0;
    }

    public int getVideoCurrentPosition() {
        return 0;
    }

    public int getECPM() {
        return ecpm;
    }

    public Map<String, Object> getExtraInfo() {
        return extraInfo;
    }

    public CustomizeVideo getCustomizeVideo() {
        return null;
    }

    public NativeUnifiedADAppMiitInfo getAppMiitInfo() {
        return null;
    }

    public void setNativeAdEventListener(NativeADEventListener listener) {
        eventListener = listener;
    }

    public void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams logoParams, List<View> clickViews, List<View> creativeViews) {
        View.OnClickListener click = v -> {
            NativeADEventListener l = eventListener;
            if (l != null && !destroyed) {
                l.onADClicked();
            }
        };
        if (clickViews != null) {
            for (View v : clickViews) {
                v.setOnClickListener(click);
            }
        }
        if (creativeViews != null) {
            for (View v : creativeViews) {
                v.setOnClickListener(click);
            }
        }
        GDTAdSdk.whenAttached(container, () -> {
            NativeADEventListener l = eventListener;
            if (l != null && !destroyed && !exposed) {
                exposed = true;
                l.onADExposed();
            }
        });
    }

    /**
     * Only paints a solid colour and ignores defaultImageRes, where the GDT SDK loads the ad's
     * images into these views.
     */
    public void bindImageViews(List<ImageView> imageViews, int defaultImageRes) {
        for (ImageView view : imageViews) {
            view.setImageDrawable(new ColorDrawable(GDTAdSdk.AD_COLOR));
        }
    }

    public void bindMediaView(MediaView mediaView, VideoOption option, NativeADMediaListener listener) {
        mediaListener = listener;
    }

    public void setDownloadConfirmListener(DownloadConfirmListener listener) {
        downloadConfirmListener = listener;
    }

    /**
     * The video controls do nothing, since these ads carry no video.
     */
    public void startVideo() {
    }

    public void pauseVideo() {
    }

    public void resumeVideo() {
    }

    public void stopVideo() {
    }

    public void setVideoMute(boolean mute) {
    }

    public void destroy() {
        destroyed = true;
        eventListener = null;
        mediaListener = null;
    }

    /**
     * Records the report in GDTAdSdk.events instead of sending it to the GDT server.
     */
    public void sendWinNotification(Map<String, Object> info) {
        GDTAdSdk.events.add("win:" + posId + ":" + info);
    }

    public void sendLossNotification(Map<String, Object> info) {
        GDTAdSdk.events.add("loss:" + posId + ":" + info);
    }
}
