// Stand-in for the CSJ SDK's self-render feed ad `com.bytedance.sdk.openadsdk.TTFeedAd`, written from
// the calls in com.velrilio.csj. It is a plain large-image ad with no app download and no video: the
// host draws it from the title/description; taps on the views the host registers are clicks, and the
// registered container coming on screen is the show.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public class TTFeedAd extends TTNativeAd {
    static final int INTERACTION_LANDING_PAGE = 3;
    static final int IMAGE_MODE_LARGE = 3;

    private AdInteractionListener interactionListener;
    private TTAppDownloadListener downloadListener;
    private VideoAdListener videoAdListener;
    private Activity downloadActivity;

    TTFeedAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public interface VideoAdListener {
        void onVideoLoad(TTFeedAd ad);

        void onVideoError(int errorCode, int extraCode);

        void onVideoAdStartPlay(TTFeedAd ad);

        void onVideoAdPaused(TTFeedAd ad);

        void onVideoAdContinuePlay(TTFeedAd ad);

        void onProgressUpdate(long current, long duration);

        void onVideoAdComplete(TTFeedAd ad);
    }

    /** The video a host plays itself; the stand-in's ads have none. */
    public interface CustomVideo {
        String getVideoUrl();

        void reportVideoStart();

        void reportVideoPause(long position);

        void reportVideoContinue(long position);

        void reportVideoFinish();

        void reportVideoError(long position, int errorCode, int extraCode);
    }

    /**
     * This title is a fixed text in this stub, and getDescription only echoes the code id. CSJ's
     * feed ad returns the texts of the ad it loaded.
     */
    public String getTitle() {
        return "广告";
    }

    public String getDescription() {
        return "广告位 " + slot.codeId;
    }

    public Bitmap getAdLogo() {
        Bitmap logo = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        logo.eraseColor(TTAdSdk.AD_COLOR);
        return logo;
    }

    public View getAdView() {
        return null;
    }

    /**
     * Width and height echo the accepted image size set on the AdSlot, or 0 when none was set,
     * rather than the size of a loaded creative.
     */
    public int getAdViewWidth() {
        return slot.imageWidth;
    }

    public int getAdViewHeight() {
        return slot.imageHeight;
    }

    public TTImage getIcon() {
        return null;
    }

    public int getInteractionType() {
        return INTERACTION_LANDING_PAGE;
    }

    public String getButtonText() {
        return "查看详情";
    }

    public int getImageMode() {
        return IMAGE_MODE_LARGE;
    }

    public List<TTImage> getImageList() {
        return Collections.singletonList(new TTImage(slot.imageWidth, slot.imageHeight, null));
    }

    public CustomVideo getCustomVideo() {
        return null;
    }

    public ComplianceInfo getComplianceInfo() {
        return null;
    }

    public long getAppSize() {
        return 0;
    }

    public double getVideoDuration() {
        return 0;
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews, View dislikeView, AdInteractionListener listener) {
        interactionListener = listener;
        if (clickViews != null) {
            for (View v : clickViews) {
                v.setOnClickListener(clicked -> {
                    AdInteractionListener l = interactionListener;
                    if (l != null && !destroyed) {
                        l.onAdClicked(clicked, this);
                    }
                });
            }
        }
        if (creativeViews != null) {
            for (View v : creativeViews) {
                v.setOnClickListener(clicked -> {
                    AdInteractionListener l = interactionListener;
                    if (l != null && !destroyed) {
                        l.onAdCreativeClick(clicked, this);
                    }
                });
            }
        }
        // The show is reported on the main-thread turn after the container is attached to a
        // window. It is reported at most once per ad because impressed stays set, even when the
        // views are registered again.
        TTAdSdk.whenAttached(container, () -> {
            AdInteractionListener l = interactionListener;
            if (l != null && !destroyed && !impressed) {
                impressed = true;
                l.onAdShow(this);
            }
        });
    }

    public void setActivityForDownloadApp(Activity activity) {
        downloadActivity = activity;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        downloadListener = listener;
    }

    public TTAdDislike getDislikeDialog(Activity activity) {
        return new TTAdDislike(activity);
    }

    public void setVideoAdListener(VideoAdListener listener) {
        videoAdListener = listener;
    }

    public void destroy() {
        destroyed = true;
        interactionListener = null;
        downloadListener = null;
        videoAdListener = null;
        downloadActivity = null;
    }
}
