// Stand-in for the mediation core's (com.velrilio.sdk) base of the native ad-data wrappers: holds what the wrapper
// sets and passes its call* reports to the adapter that loaded it.
package com.velrilio.sdk.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.core.api.ad.feed.WMImage;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.natives.WMNativePrivacyInfo;
import com.velrilio.sdk.natives.WMVideoOption;

import java.util.List;

public abstract class WMCustomNativeAdData extends WMNativeAdData {
    WMCustomNativeAdapter adapter;
    private String title;
    private String desc;
    private String iconUrl;
    private Bitmap adLogo;
    private View expressAdView;
    private int videoWidth;
    private int videoHeight;
    private boolean expressAd;
    private boolean nativeDrawAd;
    private int adPatternType;
    private int interactionType;
    private String ctaText;
    private List<WMImage> imageList;
    private List<String> imageUrlList;
    private WMNativePrivacyInfo appInfo;
    private CustomizeVideo customizeVideo;
    private final WMVideoOption mediaViewOption = new WMVideoOption();

    public Object getOriginNativeAdData() { return null; }

    public void setTitle(String title) { this.title = title; }
    public String getTitle() { return title; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getDesc() { return desc; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public void setAdLogo(Bitmap adLogo) { this.adLogo = adLogo; }
    public void setExpressAdView(View view) { this.expressAdView = view; }
    public View getExpressAdView() { return expressAdView; }
    public void setVideoWidth(int width) { this.videoWidth = width; }
    public void setVideoHeight(int height) { this.videoHeight = height; }
    public void setIsExpressAd(boolean expressAd) { this.expressAd = expressAd; }
    public boolean isExpressAd() { return expressAd; }
    public void setIsNativeDrawAd(boolean nativeDrawAd) { this.nativeDrawAd = nativeDrawAd; }
    public void setAdPatternType(int type) { this.adPatternType = type; }
    public void setInteractionType(int type) { this.interactionType = type; }
    public void setCTAText(String text) { this.ctaText = text; }
    public void setImageList(List<WMImage> list) { this.imageList = list; }
    public void setImageUrlList(List<String> list) { this.imageUrlList = list; }
    public void setAppInfo(WMNativePrivacyInfo info) { this.appInfo = info; }
    public void setCustomizeVideo(CustomizeVideo video) { this.customizeVideo = video; }
    public WMVideoOption getMediaViewOption() { return mediaViewOption; }

    public long getVideoDuration() { return 0; }

    public void bindViewForInteraction(Context context, View view, List<View> clickViews, List<View> creativeViews, View dislikeView) { }

    public void bindImageViews(Context context, List<ImageView> imageViews, int defaultImageRes) { }

    public void bindMediaView(Context context, ViewGroup mediaLayout) { }

    public void bindDislikeDialog(Activity activity) { }

    public void render() { }

    public void destroy() { }

    public void startVideo() { }

    public void pauseVideo() { }

    public void resumeVideo() { }

    public void stopVideo() { }

    public void setVideoMute(boolean mute) { }

    public void setVideoProgressUpdateInterval(int millis) { }

    public void setAdLogoParams(FrameLayout.LayoutParams params) { }

    public View getInteractionWidgetView(ViewGroup parent, int type, int width, int height) { return null; }

    private void report(String event, WMAdapterError error, Object data) {
        if (adapter != null) adapter.report(event, error, data != null ? data : this);
    }

    public void callNativeAdClick() { report("NativeAdClick", null, null); }
    public void callNativeAdShow() { report("NativeAdShow", null, null); }
    public void callNativeAdShowError(WMAdapterError error) { report("NativeAdShowError", error, null); }
    public void callNativeAdRenderSuccess(View view, float width, float height) {
        if (view != null) expressAdView = view;
        report("NativeAdRenderSuccess", null, null);
    }
    public void callNativeAdDislikeShow() { report("NativeAdDislikeShow", null, null); }
    public void callNativeAdDislikeDismiss() { report("NativeAdDislikeDismiss", null, null); }
    public void callNativeAdDislikeSelect(int position, String value, boolean enforce) { report("NativeAdClosed", null, value); }
    public void callNativeAdShakeDismiss() { report("NativeAdShakeDismiss", null, null); }
    public void callNativeAdVideoLoad() { report("NativeAdVideoLoad", null, null); }
    public void callNativeAdVideoStart() { report("NativeAdVideoStart", null, null); }
    public void callNativeAdVideoPause() { report("NativeAdVideoPause", null, null); }
    public void callNativeAdVideoResume() { report("NativeAdVideoResume", null, null); }
    public void callNativeAdVideoCompleted() { report("NativeAdVideoCompleted", null, null); }
    public void callNativeAdVideoError(WMAdapterError error) { report("NativeAdVideoError", error, null); }
    public void callNativeAdVideoProgressUpdate(long position, long duration) { }
    public void callNativeAdAPKDownloadIdle() { report("NativeAdAPKDownloadIdle", null, null); }
    public void callNativeAdAPKDownloadActive(long total, long current, String fileName, String appName) { report("NativeAdAPKDownloadActive", null, null); }
    public void callNativeAdAPKDownloadPaused(long total, long current, String fileName, String appName) { report("NativeAdAPKDownloadPaused", null, null); }
    public void callNativeAdAPKDownloadFailed(long total, long current, String fileName, String appName) { report("NativeAdAPKDownloadFailed", null, null); }
    public void callNativeAdAPKDownloadFinished(long total, String fileName, String appName) { report("NativeAdAPKDownloadFinished", null, null); }
    public void callNativeAdAPKDownloadInstalled(String fileName, String appName) { report("NativeAdAPKDownloadInstalled", null, null); }
}
