/*
 * Adapts one feed ad from the ad SDK into the mediation layer's native ad data. The constructor
 * copies the ad's text, images, interaction and pattern codes, privacy details and a video-report
 * bridge into the base class once, up front. The host then calls the bind methods:
 * bindDislikeDialog builds the close-button listener that bindViewForInteraction later attaches,
 * so dislike binding has to come first, and bindMediaView sizes the media container and inserts
 * the ad's own view after layout. SDK callbacks for clicks, shows, downloads, dislikes and video
 * events are relayed to the base class's call methods or to the media listener wrapper. destroy
 * releases the ad and nulls the shared field, which turns the callbacks that check that field into
 * no-ops.
 */
package com.velrilio.csj;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bytedance.sdk.openadsdk.ComplianceInfo;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.czhj.sdk.common.utils.ImageManager;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.core.api.ad.feed.WMImage;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.natives.WMNativeAdMediaListenerWrapper;
import com.velrilio.sdk.natives.WMNativePrivacyInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CsjNativeFeedAdData extends WMCustomNativeAdData {
    /**
     * The wrapped SDK ad; destroy sets it to null, and the bind methods, the video-report
     * callbacks and the posted layout step check it before use.
     */
    private TTFeedAd ttNativeFeedAd;

    /**
     * Built by bindDislikeDialog and read by bindViewForInteraction when it wires the close view;
     * null until dislike binding runs.
     */
    private View.OnClickListener dislikeClickListener;

    /**
     * Both stay -1 until the first onProgressUpdate; getVideoDuration falls back on videoDuration
     * when the ad reports no duration.
     */
    private long videoDuration = -1;
    private long currentVideoPosition = -1;
    /**
     * Kept across binds so a later bind with a non-Activity context can still hand the earlier
     * activity to the ad.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Receives the video events from bindMediaView; created here only when the ad is non-null,
     * otherwise lazily by setVideoProgressUpdateInterval.
     */
    private WMNativeAdMediaListenerWrapper nativeAdMediaListenerWrapper;

    public CsjNativeFeedAdData(TTFeedAd ttNativeFeedAd) {

        // With a null ad nothing is copied, no wrapper is made and every base-class value keeps
        // its default.
        if (ttNativeFeedAd != null) {
            nativeAdMediaListenerWrapper = new WMNativeAdMediaListenerWrapper(this);

            this.ttNativeFeedAd = ttNativeFeedAd;
            /** 设置广告逻辑相关数据 **/
            setTitle(this.ttNativeFeedAd.getTitle());
            setDesc(this.ttNativeFeedAd.getDescription());
            setAdLogo(this.ttNativeFeedAd.getAdLogo());
            setExpressAdView(this.ttNativeFeedAd.getAdView());
            setVideoWidth(this.ttNativeFeedAd.getAdViewWidth());
            setVideoHeight(this.ttNativeFeedAd.getAdViewHeight());
            // The icon URL is set only when an icon exists and reports itself valid; otherwise the
            // base class keeps no icon URL.
            if (this.ttNativeFeedAd.getIcon() != null && this.ttNativeFeedAd.getIcon().isValid()) {
                setIconUrl(this.ttNativeFeedAd.getIcon().getImageUrl());
            }
            // 设置广告交互类型
            switch (this.ttNativeFeedAd.getInteractionType()) {
                // Maps the SDK interaction code to the base class's code: 4 gives 1; 2, 3 and 5
                // give 2; any other value gives 0. For example, an ad with type 5 is stored as 2.
                case 4:
                    // 设置广告交互类型
                    setInteractionType(1);
                    break;
                case 2:
                case 3:
                    // 设置广告交互类型
                    setInteractionType(2);
                    break;
                case 5:
                    // 设置广告交互类型
                    setInteractionType(2);
                    break;
                default:
                    // 设置广告交互类型
                    setInteractionType(0);
                    break;
            }
            // Types 2 to 5 get fixed call-to-action labels; any other type falls back to the ad's
            // own button text.
            switch (this.ttNativeFeedAd.getInteractionType()) {
                case 2:
                case 3:
                    setCTAText("查看详情");
                    break;
                case 4:
                    setCTAText("开始下载");
                    break;
                case 5:
                    setCTAText("立即拨打");
                    break;
                default:
                    setCTAText(this.ttNativeFeedAd.getButtonText());
            }

            // Maps the SDK image mode to a pattern type: 2 gives 1, 3 and 16 give 2, 4 gives 3, 5
            // and 15 give 4, and anything else gives 0. For example, mode 16 becomes pattern 2.
            switch (this.ttNativeFeedAd.getImageMode()) {
                case 2:
                    this.setAdPatternType(1);
                    break;
                case 3:
                case 16:
                    this.setAdPatternType(2);
                    break;
                case 4:
                    this.setAdPatternType(3);
                    break;
                case 5:
                case 15:
                    this.setAdPatternType(4);
                    break;
                default:
                    this.setAdPatternType(0);
                    break;
            }

            // When the ad has no image list, neither list is set on the base class.
            if (this.ttNativeFeedAd.getImageList() != null) {
                List<WMImage> imageList = new ArrayList<>();
                List<String> imageUrlList = new ArrayList<>();

                for (final TTImage image : this.ttNativeFeedAd.getImageList()) {
                    // Null entries are skipped in both lists, so imageList and imageUrlList keep
                    // matching indexes.
                    if (image == null) {
                        continue;
                    }
                    imageUrlList.add(image.getImageUrl());
                    // Each wrapper reads its values from the SDK image on every call instead of
                    // copying them.
                    imageList.add(new WMImage() {
                        @Override
                        public int getHeight() {
                            return image.getHeight();
                        }

                        @Override
                        public int getWidth() {
                            return image.getWidth();
                        }

                        @Override
                        public String getImageUrl() {
                            return image.getImageUrl();
                        }

                        @Override
                        public boolean isValid() {
                            return image.isValid();
                        }
                    });
                }

                setImageList(imageList);
                setImageUrlList(imageUrlList);
            }

            // The bridge is installed only when the ad has a custom video at construction time.
            if (this.ttNativeFeedAd.getCustomVideo() != null) {
                setCustomizeVideo(new WMNativeAdData.CustomizeVideo() {

                    @Override
                    public String getVideoUrl() {
                        // Each report re-reads the ad field, so after destroy the bridge returns
                        // null or does nothing instead of reaching a released ad.
                        TTFeedAd ttFeedAd = CsjNativeFeedAdData.this.ttNativeFeedAd;
                        if (ttFeedAd == null) {
                            return null;
                        }
                        return ttFeedAd.getCustomVideo().getVideoUrl();
                    }

                    @Override
                    public void reportVideoStart() {
                        TTFeedAd ttFeedAd = CsjNativeFeedAdData.this.ttNativeFeedAd;
                        if (ttFeedAd == null) {
                            return;
                        }
                        ttFeedAd.getCustomVideo().reportVideoStart();
                    }

                    @Override
                    public void reportVideoPause(long playPosition) {
                        TTFeedAd ttFeedAd = CsjNativeFeedAdData.this.ttNativeFeedAd;
                        if (ttFeedAd == null) {
                            return;
                        }
                        ttFeedAd.getCustomVideo().reportVideoPause(playPosition);
                    }

                    @Override
                    public void reportVideoResume(long playPosition) {
                        TTFeedAd ttFeedAd = CsjNativeFeedAdData.this.ttNativeFeedAd;
                        if (ttFeedAd == null) {
                            return;
                        }
                        // Resume is reported to the SDK through its continue call.
                        ttFeedAd.getCustomVideo().reportVideoContinue(playPosition);
                    }

                    @Override
                    public void reportVideoCompleted() {
                        TTFeedAd ttFeedAd = CsjNativeFeedAdData.this.ttNativeFeedAd;
                        if (ttFeedAd == null) {
                            return;
                        }
                        ttFeedAd.getCustomVideo().reportVideoFinish();
                    }

                    @Override
                    public void reportVideoError(long errorPosition, int errorCode, int extraCode) {
                        TTFeedAd ttFeedAd = CsjNativeFeedAdData.this.ttNativeFeedAd;
                        if (ttFeedAd == null) {
                            return;
                        }
                        ttFeedAd.getCustomVideo().reportVideoError(errorPosition, errorCode, extraCode);
                    }

                    // Preload has no SDK counterpart here and is ignored.
                    @Override
                    public void reportVideoPreload() {

                    }
                });
            }


            // Privacy info is built only when the ad supplies compliance details; the app size
            // comes from the ad itself and the permissions are flattened by getPermissionsContent.
            ComplianceInfo complianceInfo = this.ttNativeFeedAd.getComplianceInfo();
            if (complianceInfo != null) {
                WMNativePrivacyInfo appPrivacyInfo = new WMNativePrivacyInfo(
                        complianceInfo.getAppName(),
                        complianceInfo.getAppVersion(),
                        this.ttNativeFeedAd.getAppSize(),
                        "",
                        complianceInfo.getDeveloperName(),
                        complianceInfo.getPrivacyUrl(),
                        getPermissionsContent(complianceInfo.getPermissionsMap()),
                        complianceInfo.getPermissionUrl(),
                        complianceInfo.getFunctionDescUrl()
                );
                setAppInfo(appPrivacyInfo);
            }

            // Both flags start false; only a draw-type ad turns the draw flag on.
            setIsExpressAd(false);
            setIsNativeDrawAd(false);
            if (this.ttNativeFeedAd instanceof TTDrawFeedAd) {
                TTDrawFeedAd ttDrawFeedAd = (TTDrawFeedAd) this.ttNativeFeedAd;
                setIsNativeDrawAd(true);
                // Draw ads are allowed to interrupt playback, and their retry and click callbacks
                // are taken but do nothing.
                ttDrawFeedAd.setCanInterruptVideoPlay(true);
                ttDrawFeedAd.setDrawVideoListener(new TTDrawFeedAd.DrawVideoListener() {
                    @Override
                    public void onClickRetry() {
                        // 点击了播放器页的重试
                    }

                    @Override
                    public void onClick() {
                    }
                });
            }

        }

    }

    /**
     * adContainerView is cast to ViewGroup, so callers must pass a ViewGroup. The close view is
     * handed to the SDK and also given dislikeClickListener, so bindDislikeDialog has to run
     * before this method for the close button to work.
     */
    @Override
    public void bindViewForInteraction(Context context, View adContainerView, List<View> clickableViews, List<View> creativeViews, final View closeView) {
        if (ttNativeFeedAd != null) {
            ttNativeFeedAd.registerViewForInteraction((ViewGroup) adContainerView, clickableViews, creativeViews, closeView, new TTNativeAd.AdInteractionListener() {
                // Plain clicks and creative clicks are both reported as the same native-ad click.
                @Override
                public void onAdClicked(View view, TTNativeAd ttNativeAd) {
                    callNativeAdClick();
                }

                @Override
                public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
                    callNativeAdClick();
                }

                @Override
                public void onAdShow(TTNativeAd ttNativeAd) {
                    callNativeAdShow();
                }
            });
            // Only interaction type 4 gets an activity and a download listener; other types
            // register views and nothing more.
            switch (ttNativeFeedAd.getInteractionType()) {
                case 4:
                    // The binding context, when it is an activity, is held weakly. If it has been
                    // collected, the ad is not given one.
                    if (context instanceof Activity) {
                        this.activityRef = new WeakReference<>((Activity) context);
                    }
                    // When this context is not an Activity, the activity saved by an earlier bind
                    // is used if it is still alive.
                    WeakReference<Activity> activityRef = this.activityRef;
                    if (activityRef != null && activityRef.get() != null) {
                        ttNativeFeedAd.setActivityForDownloadApp(activityRef.get());
                    }
                    // Each download state from the SDK is forwarded unchanged to the matching
                    // base-class call.
                    ttNativeFeedAd.setDownloadListener(new TTAppDownloadListener() {
                        @Override
                        public void onIdle() {
                            callNativeAdAPKDownloadIdle();
                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            callNativeAdAPKDownloadActive(totalBytes, currBytes, fileName, appName);
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                            callNativeAdAPKDownloadPaused(totalBytes, currBytes, fileName, appName);
                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                            callNativeAdAPKDownloadFailed(totalBytes, currBytes, fileName, appName);
                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                            callNativeAdAPKDownloadFinished(totalBytes, fileName, appName);
                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {
                            callNativeAdAPKDownloadInstalled(fileName, appName);
                        }
                    });
            }
        }
        // If bindDislikeDialog has not run, this sets a null listener and removes any click
        // handler the close view had.
        if (closeView != null) {
            closeView.setOnClickListener(dislikeClickListener);
        }
    }

    /**
     * Nothing is built when the ad or the activity is null, which leaves dislikeClickListener
     * unset.
     */
    @Override
    public void bindDislikeDialog(Activity dislikeActivity) {
        if (ttNativeFeedAd != null) {
            if (dislikeActivity != null) {
                // The dialog is tied to the given activity; its show, select and cancel events are
                // relayed to the base class.
                final TTAdDislike ttAdDislike = ttNativeFeedAd.getDislikeDialog(dislikeActivity);
                if (ttAdDislike != null) {
                    ttAdDislike.setDislikeInteractionCallback(new TTAdDislike.DislikeInteractionCallback() {
                        @Override
                        public void onShow() {
                            callNativeAdDislikeShow();
                        }

                        @Override
                        public void onSelected(int position, String value, boolean enforce) {
                            callNativeAdDislikeSelect(position, value, enforce);
                        }

                        @Override
                        public void onCancel() {
                            callNativeAdDislikeDismiss();
                        }
                    });
                }
                // The listener captures the dialog built in this call; binding again replaces it,
                // but a close view keeps whichever listener it was given.
                dislikeClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ttAdDislike != null) {
                            ttAdDislike.showDislikeDialog();
                        } else {
                            // Without a dialog, a click is reported at once as a forced dislike
                            // selection at position 0 with the value "csj".
                            callNativeAdDislikeSelect(0, "csj", true);
                        }
                    }
                };
            }

        }
    }

    /**
     * Nothing is loaded for a null ad or an empty view list; null or invalid images leave their
     * view untouched.
     */
    @Override
    public void bindImageViews(Context context, List<ImageView> imageViewList, int defaultImageRes) {
        if (ttNativeFeedAd != null && !imageViewList.isEmpty()) {
            // Modes 2, 3 and 16 load only the first image into the first view; mode 4 fills
            // several views; other modes load nothing here.
            switch (ttNativeFeedAd.getImageMode()) {
                case 2:
                case 3:
                case 16:
                    if (ttNativeFeedAd.getImageList() != null) {
                        // The first image, if usable, goes into the first view, with
                        // defaultImageRes shown while loading and on failure.
                        TTImage image = ttNativeFeedAd.getImageList().get(0);
                        if (image != null && image.isValid()) {
                            // 设置图片URL
                            ImageManager.with(context)
                                    .load(image.getImageUrl())
                                    .placeholder(defaultImageRes)
                                    .error(defaultImageRes)
                                    .into(imageViewList.get(0));
                        }
                    }
                    break;
                case 4:
                    if (ttNativeFeedAd.getImageMode() == 4) {
                        if (ttNativeFeedAd.getImageList() != null) {
                            // Views and images are paired by index up to the shorter list: three
                            // views and two images load two.
                            int minSize = Math.min(imageViewList.size(), ttNativeFeedAd.getImageList().size());
                            for (int i = 0; i < minSize; i++) {
                                TTImage image = ttNativeFeedAd.getImageList().get(i);
                                if (image != null && image.isValid()) {
                                    // 设置图片URL
                                    ImageManager.with(context)
                                            .load(image.getImageUrl())
                                            .placeholder(defaultImageRes)
                                            .error(defaultImageRes)
                                            .into(imageViewList.get(i));
                                }
                            }
                        }
                    }
            }
        }

    }

    /**
     * Registers the video listener, then, once the container has been laid out, resizes it to the
     * ad's aspect ratio and moves the ad's own view into it.
     */
    @Override
    public void bindMediaView(Context context, ViewGroup mediaView) {
        if (ttNativeFeedAd != null) {
            // Captured so the posted step can tell whether the ad was destroyed or replaced before
            // it ran.
            final TTFeedAd ttFeedAd = ttNativeFeedAd;
            ttNativeFeedAd.setVideoAdListener(new TTFeedAd.VideoAdListener() {

                @Override
                public void onVideoLoad(TTFeedAd ad) {
                    if (nativeAdMediaListenerWrapper != null) {
                        nativeAdMediaListenerWrapper.onVideoLoad();
                    }
                }

                @Override
                public void onVideoError(int errorCode, int extraCode) {
                    // The SDK's error and extra codes are appended to the show-error message;
                    // codes 3 and -1 add "; onVideoError: 3; -1".
                    TBError adError = TBError.ERROR_ADN_SHOW.copy();
                    adError.setMessage(adError.getMessage() + String.format("; onVideoError: %d; %d", errorCode, extraCode));
                    if (nativeAdMediaListenerWrapper != null) {
                        nativeAdMediaListenerWrapper.onVideoError(new WMAdapterError(adError.getErrorCode(), adError.getMessage()));
                    }
                }

                @Override
                public void onVideoAdStartPlay(TTFeedAd ad) {
                    if (nativeAdMediaListenerWrapper != null && ad != null) {
                        // The duration is scaled by 1000 before it is passed on, e.g. 15.5 becomes
                        // 15500, the same scaling getVideoDuration uses.
                        nativeAdMediaListenerWrapper.onVideoStart((long) (ad.getVideoDuration() * 1000));
                    }
                }

                @Override
                public void onVideoAdPaused(TTFeedAd ad) {
                    if (nativeAdMediaListenerWrapper != null) {
                        nativeAdMediaListenerWrapper.onVideoPause();
                    }
                }

                @Override
                public void onVideoAdContinuePlay(TTFeedAd ad) {
                    if (nativeAdMediaListenerWrapper != null) {
                        nativeAdMediaListenerWrapper.onVideoResume();
                    }
                }

                @Override
                public void onProgressUpdate(long current, long duration) {
                    // Both values are stored so getVideoDuration can use the last reported
                    // duration.
                    currentVideoPosition = current;
                    videoDuration = duration;
                    if (nativeAdMediaListenerWrapper != null) {
                        nativeAdMediaListenerWrapper.onVideoProgressUpdate(currentVideoPosition, videoDuration);
                    }
                }

                @Override
                public void onVideoAdComplete(TTFeedAd ad) {
                    if (nativeAdMediaListenerWrapper != null) {
                        nativeAdMediaListenerWrapper.onVideoCompleted();
                    }
                }
            });
            if (mediaView != null) {
                // Posting defers the work until after layout, so getWidth returns the measured
                // width instead of 0.
                mediaView.post(new Runnable() {
                    @Override
                    public void run() {
                        final TTFeedAd ad = CsjNativeFeedAdData.this.ttNativeFeedAd;
                        // The step is skipped if destroy ran or the field no longer holds the ad
                        // this bind started with.
                        if (ad != null && ad == ttFeedAd) {
                            int maxWidth = mediaView.getWidth();
                            int videoWidth = ad.getAdViewWidth();
                            int videoHeight = ad.getAdViewHeight();
                            // The height keeps the ad's ratio at the container's full width: a
                            // 1080-wide container and a 1280 by 720 ad give a ratio of about 1.778
                            // and a height of 607.
                            double ratio = (double) videoWidth / videoHeight;
                            int targetWidth = maxWidth;
                            // A zero ad height or zero container width leaves a zero target, and
                            // setViewSize then keeps the current size.
                            int targetHeight = (int) (targetWidth / ratio);
                            setViewSize(mediaView, targetWidth, targetHeight);

                            View view = ad.getAdView();
                            if (view != null) {
                                // The view is detached from any previous parent first, since
                                // Android refuses to add a view that still has one.
                                if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
                                    ((ViewGroup) view.getParent()).removeView(view);
                                }
                                // Old content is cleared so repeated binds do not stack views, and
                                // the view is added only once it is detached.
                                if (view.getParent() == null) {
                                    mediaView.removeAllViews();
                                    mediaView.addView(view);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void setVideoProgressUpdateInterval(int intervalMS) {
        // The wrapper is recreated if it is missing, as after destroy or when the constructor got
        // a null ad.
        if (nativeAdMediaListenerWrapper == null) {
            nativeAdMediaListenerWrapper = new WMNativeAdMediaListenerWrapper(this);
        }
        nativeAdMediaListenerWrapper.setVideoProgressUpdateInterval(intervalMS);
    }

    /**
     * Returns the SDK ad itself, or null after destroy.
     */
    @Override
    public Object getOriginNativeAdData() {
        return ttNativeFeedAd;
    }

    @Override
    public void destroy() {
        super.destroy();
        // The SDK ad is destroyed first, then its activity and listeners are cleared, and only
        // then is the field nulled, which the retained callbacks check.
        if (ttNativeFeedAd != null) {
            ttNativeFeedAd.destroy();
            ttNativeFeedAd.setActivityForDownloadApp(null);
            ttNativeFeedAd.setVideoAdListener(null);
            ttNativeFeedAd.setDownloadListener(null);
            ttNativeFeedAd = null;
        }
        if (nativeAdMediaListenerWrapper != null) {
            nativeAdMediaListenerWrapper.destroy();
            nativeAdMediaListenerWrapper = null;
        }
        // Dropping the listener and activity releases them, so a later bind does not pick them up.
        dislikeClickListener = null;
        activityRef = null;
    }

    /**
     * Sizes are applied only for FrameLayout, RelativeLayout and LinearLayout parents; with any
     * other parent the view keeps its size. The layout params are cast to the parent's type, so
     * they must already match it.
     */
    public void setViewSize(View view, int width, int height) {
        // A zero width or height means no usable size, and the call changes nothing.
        if (width != 0 && height != 0) {
            if (view.getParent() instanceof FrameLayout) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                view.setLayoutParams(layoutParams);
            } else if (view.getParent() instanceof RelativeLayout) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                view.setLayoutParams(layoutParams);
            } else if (view.getParent() instanceof LinearLayout) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                view.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Each entry is written as key, comma, value with no separator between entries, in the map's
     * iteration order: entries A to x and B to y give "A, xB, y". A null or empty map gives "".
     */
    private String getPermissionsContent(Map<String, String> permissionsMap) {
        if (permissionsMap == null) return "";
        StringBuilder permissionsContent = new StringBuilder();
        for (Map.Entry<String, String> entry : permissionsMap.entrySet()) {
            permissionsContent.append(entry.getKey() + ", " + entry.getValue());
        }
        return permissionsContent.toString();
    }

    /**
     * Uses the ad's own duration scaled by 1000 when it is positive, e.g. 15.5 gives 15500;
     * otherwise the last duration from onProgressUpdate, which is -1 before any update.
     */
    @Override
    public long getVideoDuration() {
        if (ttNativeFeedAd != null) {
            double duration = ttNativeFeedAd.getVideoDuration();
            if (duration <= 0) {
                duration = videoDuration;
            } else {
                duration = duration * 1000;
            }
            return (long) duration;
        }
        // After destroy the base class supplies the value.
        return super.getVideoDuration();
    }
}
