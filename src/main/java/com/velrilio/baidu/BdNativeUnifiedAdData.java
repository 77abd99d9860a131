/*
 * Adapts one native ad response from the ad SDK into the mediation layer's custom native ad model.
 * The constructor copies the response's text, images, pattern type, interaction type, button text
 * and app privacy info into the base class, and starts an asynchronous logo load. Later,
 * bindViewForInteraction forwards the SDK's click, exposure and download-status callbacks, and
 * bindMediaView builds one of two player views depending on isDraw. The video control methods and
 * destroy all check isDraw to pick which player to act on, so they do nothing until bindMediaView
 * has created it. After destroy clears nativeResponse, the getters and callbacks that read that
 * field return defaults or do nothing.
 */
package com.velrilio.baidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobads.sdk.api.FeedPortraitVideoView;
import com.baidu.mobads.sdk.api.IFeedPortraitListener;
import com.baidu.mobads.sdk.api.INativeVideoListener;
import com.baidu.mobads.sdk.api.NativeResponse;
import com.baidu.mobads.sdk.api.XNativeView;
import com.czhj.sdk.common.utils.ImageManager;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.core.api.ad.feed.WMImage;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.natives.WMNativePrivacyInfo;
import com.velrilio.sdk.natives.WMVideoOption;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BdNativeUnifiedAdData extends WMCustomNativeAdData {
    /**
     * The source response, read by every getter and callback; destroy sets it to null, which makes
     * the null checks below return defaults.
     */
    private NativeResponse nativeResponse;
    /**
     * Player created only in draw mode by bindMediaView; the draw branches of the control methods
     * act on it, and the download window callbacks pause and resume it.
     */
    private FeedPortraitVideoView feedVideoView;
    /**
     * Player created only in non-draw mode by bindMediaView; the permission callbacks pause and
     * resume it.
     */
    private XNativeView mediaView;
    private boolean isDraw;
    /**
     * String flag: only "0" leaves the players unmuted; any other value, null included, starts
     * them muted.
     */
    private String autoPlayMuted;
    /**
     * String flag: only "1" turns on the SDK download frame in either player.
     */
    private String downloadDialog;

    /**
     * With a null response nothing is copied, so the base fields keep their defaults, isDraw stays
     * false and no logo load starts.
     */
    public BdNativeUnifiedAdData(NativeResponse response, Context context, boolean isDraw, String autoPlayMuted, String downloadDialog) {
        if (response != null) {
            this.nativeResponse = response;
            this.isDraw = isDraw;
            this.autoPlayMuted = autoPlayMuted;
            this.downloadDialog = downloadDialog;

            setTitle(nativeResponse.getTitle());
            setDesc(nativeResponse.getDesc());
            setIconUrl(nativeResponse.getIconUrl());

            setIsExpressAd(false);
            setIsNativeDrawAd(isDraw);
            // Pattern type is chosen in priority order: video material gives 4, then a non-empty
            // main image gives 2, then a non-empty multi-picture list gives 3, else 1. For
            // example, a non-video ad with an empty image URL and three multi-picture URLs gets 3.
            if (nativeResponse.getMaterialType() == NativeResponse.MaterialType.VIDEO) {
                setAdPatternType(4);
            } else {
                if (!TextUtils.isEmpty(nativeResponse.getImageUrl())) {
                    setAdPatternType(2);
                } else {
                    if (nativeResponse.getMultiPicUrls() != null && !nativeResponse.getMultiPicUrls().isEmpty()) {
                        setAdPatternType(3);
                    } else {
                        setAdPatternType(1);
                    }
                }
            }
            // Action type 2 maps to interaction 1, types 1 and 3 both map to 2, and any other
            // value maps to 0.
            switch (nativeResponse.getAdActionType()) {
                case 2:
                    setInteractionType(1);
                    break;
                case 1:
                case 3:
                    setInteractionType(2);
                    break;
                default:
                    setInteractionType(0);
            }
            if (nativeResponse.getAdActionType() == 2) {
                //应用类广告
                int downloadStatus = nativeResponse.getDownloadStatus(); // 0-100之间表示进度，101表示安装新应用，102表示继续下载，103表示打开应用，104表示重新下载
                // Progress is shown by concatenating the status number, so a status of 45 produces
                // the progress label followed by "45%". A status outside 0 to 104 falls through to
                // the SDK's own button text, or to the default download label when that text is
                // empty.
                if (downloadStatus >= 0 && downloadStatus <= 100) {
                    setCTAText("下载中：" + downloadStatus + "%");
                } else if (downloadStatus == 101) {
                    setCTAText("点击安装");
                } else if (downloadStatus == 102) {
                    setCTAText("继续下载");
                } else if (downloadStatus == 103) {
                    setCTAText("点击启动");
                } else if (downloadStatus == 104) {
                    setCTAText("重新下载");
                } else if (!TextUtils.isEmpty(nativeResponse.getActButtonString())) {
                    setCTAText(nativeResponse.getActButtonString());
                } else {
                    setCTAText("点击下载");
                }
            } else {
                // Every non-app action type gets the same fixed details label, whatever
                // getActButtonString returns.
                setCTAText("查看详情");
            }
            // Two parallel lists are filled: plain URLs and WMImage wrappers, in the same order.
            List<String> imageList = new ArrayList<>();
            List<WMImage> imgList = new ArrayList<>();
            if (!TextUtils.isEmpty(nativeResponse.getImageUrl())) {
                imageList.add(nativeResponse.getImageUrl());
                // The wrapper reads nativeResponse live on each call, so after destroy it reports
                // 0 for both sizes and a null URL.
                imgList.add(new WMImage() {
                    @Override
                    public int getHeight() {
                        if (nativeResponse != null) {
                            return nativeResponse.getMainPicHeight();
                        }
                        return 0;
                    }

                    @Override
                    public int getWidth() {
                        if (nativeResponse != null) {
                            return nativeResponse.getMainPicWidth();
                        }
                        return 0;
                    }

                    @Override
                    public String getImageUrl() {
                        return nativeResponse == null ? null : nativeResponse.getImageUrl();
                    }

                    @Override
                    public boolean isValid() {
                        return true;
                    }
                });
            } else if (nativeResponse.getMultiPicUrls() != null) {
                for (String image : nativeResponse.getMultiPicUrls()) {
                    imageList.add(image);
                    // Each multi-picture entry reports the main picture's width and height,
                    // because the response offers no per-image sizes. The URL is captured in the
                    // loop, so getImageUrl still returns it after destroy.
                    imgList.add(new WMImage() {
                        @Override
                        public int getHeight() {
                            if (nativeResponse != null) {
                                return nativeResponse.getMainPicHeight();
                            }
                            return 0;
                        }

                        @Override
                        public int getWidth() {
                            if (nativeResponse != null) {
                                return nativeResponse.getMainPicWidth();
                            }
                            return 0;
                        }

                        @Override
                        public String getImageUrl() {
                            return image;
                        }

                        @Override
                        public boolean isValid() {
                            return true;
                        }
                    });
                }
            }
            setImageList(imgList);
            setImageUrlList(imageList);

            // The seventh constructor slot is filled with an empty string, since no response field
            // is passed for it.
            WMNativePrivacyInfo wmNativePrivacyInfo = new WMNativePrivacyInfo(nativeResponse.getBrandName(),
                    nativeResponse.getAppVersion(), nativeResponse.getAppSize(), nativeResponse.getAppPackage(),
                    nativeResponse.getPublisher(), nativeResponse.getAppPrivacyLink(), "", nativeResponse.getAppPermissionLink(),
                    nativeResponse.getAppFunctionLink());
            setAppInfo(wmNativePrivacyInfo);

            // Custom video reporting is offered only when the response has a customize media
            // player. Each callback returns early after destroy, and otherwise forwards the event
            // to that player.
            if (nativeResponse.getCustomizeMediaPlayer() != null) {
                setCustomizeVideo(new WMNativeAdData.CustomizeVideo() {
                    @Override
                    public String getVideoUrl() {
                        return nativeResponse == null ? null : nativeResponse.getCustomizeMediaPlayer().getVideoUrl();
                    }

                    @Override
                    public void reportVideoPreload() {
                        if (nativeResponse == null) return;
                        nativeResponse.getCustomizeMediaPlayer().reportPlayerReady();
                    }

                    @Override
                    public void reportVideoStart() {
                        if (nativeResponse == null) return;
                        // A video start is reported as two events, start and then show.
                        nativeResponse.getCustomizeMediaPlayer().reportVideoStart(true);
                        nativeResponse.getCustomizeMediaPlayer().reportVideoShow();
                    }

                    @Override
                    public void reportVideoPause(long pos) {
                        if (nativeResponse == null) return;
                        nativeResponse.getCustomizeMediaPlayer().reportVideoPause(0, NativeResponse.VideoReason.OTHER_REASON);
                    }

                    @Override
                    public void reportVideoResume(long pos) {
                        if (nativeResponse == null) return;
                        nativeResponse.getCustomizeMediaPlayer().reportVideoResume(0);
                    }

                    @Override
                    public void reportVideoCompleted() {
                        if (nativeResponse == null) return;
                        // Completion is reported to the SDK through its replay call.
                        nativeResponse.getCustomizeMediaPlayer().reportVideoReplay();
                    }

                    @Override
                    public void reportVideoError(long pos, int errorCode, int innerCode) {
                        if (nativeResponse == null) return;
                        nativeResponse.getCustomizeMediaPlayer().reportPlayError(0);
                    }
                });
            }

            // The logo bitmap arrives asynchronously, so setAdLogo may run after the constructor
            // returns. If the load fails, the logo simply stays unset.
            if (context != null) {//加载adlogo图片
                ImageManager.with(context).getBitmap(nativeResponse.getBaiduLogoUrl(), new ImageManager.BitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        setAdLogo(bitmap);
                    }

                    @Override
                    public void onBitmapLoadFailed() {
                    }
                });
            }
        }
    }

    @Override
    public Object getOriginNativeAdData() {
        return nativeResponse;
    }

    @Override
    public void bindViewForInteraction(final Context context, View containerView, List<View> clickViews, List<View> creativeViews, View dislikeView) {
        // The local copy keeps the callbacks working on the same response even if destroy later
        // sets the field to null.
        final NativeResponse nativeResponseSnapshot = nativeResponse;
        if (nativeResponseSnapshot != null) {
            nativeResponseSnapshot.registerViewForInteraction(containerView,
                    clickViews,
                    creativeViews,
                    new NativeResponse.AdInteractionListener() {
                        @Override
                        public void onAdUnionClick() {
                        }

                        @Override
                        public void onAdClick() {
                            // Clicks and exposures are passed straight to the base class, which
                            // notifies the mediation listeners.
                            callNativeAdClick();
                        }

                        @Override
                        public void onADExposed() {
                            callNativeAdShow();
                        }

                        @Override
                        public void onADExposureFailed(int reason) {
                            // The error is a copy of the shared template, with the SDK's numeric
                            // reason appended to the message. For example, reason 3 adds ";
                            // onADExposureFailed: 3".
                            final TBError e = TBError.ERROR_ADN_SHOW.copy();
                            e.setMessage(e.getMessage() + String.format("; onADExposureFailed: %d", reason));
                            callNativeAdShowError(new WMAdapterError(e.getErrorCode(), e.getMessage()));
                        }

                        @Override
                        public void onADStatusChanged() {
                            // Download status is forwarded only for app-download ads, which is the
                            // same action type 2 that the constructor uses to choose download
                            // labels.
                            if (nativeResponseSnapshot != null && nativeResponseSnapshot.getAdActionType() == 2){
                                int status = nativeResponseSnapshot.getDownloadStatus();
                                // Statuses 0 to 100 are forwarded as download progress, out of a
                                // total of 100. Statuses 101 to 104 map to finished, paused,
                                // installed and failed with fixed numbers, as the constructor reads
                                // them. Any other status resets the state to idle.
                                if (status >= 0 && status <= 100) {
                                    callNativeAdAPKDownloadActive(100L, status, "", "");
                                } else if (status == 101) {
                                    //下载完成，待安装
                                    callNativeAdAPKDownloadFinished(100, "", "");
                                } else if (status == 102) {
                                    //暂停下载
                                    callNativeAdAPKDownloadPaused(100, 50, "", "");
                                } else if (status == 103) {
                                    //已下载
                                    callNativeAdAPKDownloadInstalled("", "");
                                } else if (status == 104) {
                                    //下载失败结束
                                    callNativeAdAPKDownloadFailed(100L, 1, "", "");
                                }else {
                                    //初始化下载
                                    callNativeAdAPKDownloadIdle();
                                }
                            }
                        }

                        @Override
                        public void adActRewardSuccess() {
                        }

                        @Override
                        public void adActReward(int reward) {
                        }
                    });
            // The download window callbacks act only on the draw player and the permission
            // callbacks act only on the non-draw player. Each reads the field when it fires, so
            // before bindMediaView or after destroy it does nothing.
            nativeResponseSnapshot.setAdPrivacyListener(new NativeResponse.AdDownloadWindowListener() {
                @Override
                public void adDownloadWindowShow() {
                    //应用下载详情浮层被打开
                    if (feedVideoView != null) {
                        feedVideoView.pause();
                    }
                }

                @Override
                public void adDownloadWindowClose() {
                    //应用下载详情浮层被关闭
                    if (feedVideoView != null) {
                        feedVideoView.resume();
                    }
                }

                @Override
                public void onADPermissionShow() {
                    //此广告上PERMISSION已显示
                    if (mediaView != null) {
                        mediaView.pause();
                    }
                }

                @Override
                public void onADPermissionClose() {
                    //此广告上PERMISSION已关闭
                    if (mediaView != null) {
                        mediaView.resume();
                    }
                }

                @Override
                public void onADPrivacyClick() {
                    //此广告上Privacy被点击
                }

                @Override
                public void onADFunctionClick() {
                    //此广告上Function被点击
                }
            });
        }
        // The dislike view is wired even when the response is null, and each tap reports a fixed
        // selection of 0 with the string "baidu".
        if (dislikeView != null) {
            dislikeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callNativeAdDislikeSelect(0, "baidu", true);
                }
            });
        }
    }

    @Override
    public void bindImageViews(Context context, List<ImageView> imageViews, int defaultImage) {
        // A single main image goes only into the first view. Otherwise the multi-picture URLs fill
        // views pairwise up to the shorter list: for example, 2 views and 3 URLs load 2 images.
        // Views whose URL is empty are left untouched.
        if (nativeResponse != null && imageViews != null && !imageViews.isEmpty()) {
            String imgUrl = nativeResponse.getImageUrl();
            if (!TextUtils.isEmpty(imgUrl)) {
                ImageManager.with(context).load(imgUrl).placeholder(defaultImage).error(defaultImage).into(imageViews.get(0));
            } else {
                List<String> imageUrls = nativeResponse.getMultiPicUrls();
                if (imageUrls != null && !imageUrls.isEmpty()) {
                    int n = Math.min(imageViews.size(), imageUrls.size());
                    for (int i = 0; i < n; i++) {
                        String image = imageUrls.get(i);
                        if (!TextUtils.isEmpty(image)) {
                            ImageManager.with(context).load(image).placeholder(defaultImage).error(defaultImage).into(imageViews.get(i));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void bindMediaView(Context context, ViewGroup rootMediaContainer) {
        // The container's existing children are removed in both branches, so each call replaces
        // any earlier media view with a new player. The field for the other mode is left as it
        // was.
        if (nativeResponse != null && rootMediaContainer != null) {
            WMVideoOption videoOption = getMediaViewOption();
            if(isDraw){
                feedVideoView = new FeedPortraitVideoView(rootMediaContainer.getContext());
                if (videoOption != null) {
                    // Without a video option, the progress bar is shown by default; the non-draw
                    // branch below has the same rule.
                    feedVideoView.setShowProgress(videoOption.isNeedProgressBar());
                } else {
                    feedVideoView.setShowProgress(true);
                }
                if ("0".equals(autoPlayMuted)) {
                    feedVideoView.setVideoMute(false);
                } else {
                    feedVideoView.setVideoMute(true);
                }
                if ("1".equals(downloadDialog)) {
                    feedVideoView.setUseDownloadFrame(true);
                } else {
                    feedVideoView.setUseDownloadFrame(false);
                }
                // The ad data is attached before the listener and before play() is called.
                feedVideoView.setAdData(nativeResponse);
                feedVideoView.setProgressBackgroundColor(android.graphics.Color.BLACK);
                feedVideoView.setProgressBarColor(android.graphics.Color.WHITE);
                feedVideoView.setProgressHeightInDp(1);
                // The draw player's events are forwarded one to one to the base video callbacks; a
                // pause button click is ignored.
                feedVideoView.setFeedPortraitListener(new IFeedPortraitListener() {
                    @Override
                    public void playCompletion() {
                        callNativeAdVideoCompleted();
                    }

                    @Override
                    public void playError() {
                        final TBError e = TBError.ERROR_ADN_SHOW.copy();
                        e.setMessage(e.getMessage() + "; playError");
                        callNativeAdVideoError(new WMAdapterError(e.getErrorCode(), e.getMessage()));
                    }

                    @Override
                    public void playRenderingStart() {
                        callNativeAdVideoStart();
                    }

                    @Override
                    public void playPause() {
                        callNativeAdVideoPause();
                    }

                    @Override
                    public void playResume() {
                        callNativeAdVideoResume();
                    }

                    @Override
                    public void pauseBtnClick() {

                    }
                });
                ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                rootMediaContainer.removeAllViews();
                rootMediaContainer.addView(feedVideoView, params);
                // The draw player starts playing as soon as it is attached, while the non-draw
                // branch only calls render().
                feedVideoView.play();
            }else {
                mediaView = new XNativeView(context);
                // Opaque black, shown behind the video while it loads.
                mediaView.setBackgroundColor(android.graphics.Color.BLACK);
                //设定mediaView布局参数
                ViewGroup.LayoutParams params = mediaView.getLayoutParams();
                // A newly constructed view normally has no layout params yet, so the fallback is
                // full width with wrap_content height.
                if (params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                rootMediaContainer.removeAllViews();
                rootMediaContainer.addView(mediaView, params);
                if (videoOption != null) {
                    mediaView.setShowProgress(videoOption.isNeedProgressBar());
                } else {
                    mediaView.setShowProgress(true);
                }
                //设定进度条滚动颜色
                mediaView.setProgressBarColor(android.graphics.Color.GRAY);
                //设定进度条背景颜色
                mediaView.setProgressBackgroundColor(android.graphics.Color.BLACK);
                mediaView.setProgressHeightInDp(1);
                mediaView.setNativeItem(nativeResponse);
                if ("0".equals(autoPlayMuted)) {
                    mediaView.setVideoMute(false);
                } else {
                    mediaView.setVideoMute(true);
                }
                if ("1".equals(downloadDialog)) {
                    mediaView.setUseDownloadFrame(true);
                } else {
                    mediaView.setUseDownloadFrame(false);
                }
                mediaView.setNativeViewClickListener(new XNativeView.INativeViewClickListener() {
                    @Override
                    public void onNativeViewClick(XNativeView view) {
                        //自定义控制区被点击
                    }
                });
                // The non-draw player's completion, error, start, pause and resume events are
                // forwarded the same way as in the draw branch.
                mediaView.setNativeVideoListener(new INativeVideoListener() {
                    @Override
                    public void onCompletion() {
                        callNativeAdVideoCompleted();
                    }

                    @Override
                    public void onError() {
                        final TBError e = TBError.ERROR_ADN_SHOW.copy();
                        e.setMessage(e.getMessage() + "; onError");
                        callNativeAdVideoError(new WMAdapterError(e.getErrorCode(), e.getMessage()));
                    }

                    @Override
                    public void onRenderingStart() {
                        callNativeAdVideoStart();
                    }

                    @Override
                    public void onPause() {
                        callNativeAdVideoPause();
                    }

                    @Override
                    public void onResume() {
                        callNativeAdVideoResume();
                    }
                });
                mediaView.render();
            }
        }
    }

    @Override
    public View getInteractionWidgetView(ViewGroup container, int actW, int actH, int customReqCode) {
        if (nativeResponse != null) {
            // The shake view is sized from actW and actH, and its dismissal is forwarded to the
            // base class. Null is returned once the response has been cleared.
            return nativeResponse.renderShakeView(actW, actH, new NativeResponse.AdShakeViewListener() {
                @Override
                public void onDismiss() {
                    callNativeAdShakeDismiss();
                }
            });
        }
        return null;
    }

    @Override
    public void destroy() {
        // The response is cleared first, so callbacks still pending see null and return. Only the
        // player for the current mode is stopped and released.
        super.destroy();
        if (nativeResponse != null) {
            nativeResponse = null;
        }
        if (isDraw) {
            if (feedVideoView != null) {
                feedVideoView.stop();
                feedVideoView = null;
            }
        } else {
            if (mediaView != null) {
                mediaView.stop();
                mediaView = null;
            }
        }
    }

    @Override
    public void startVideo() {
        if (isDraw) {
            if (feedVideoView != null) {
                feedVideoView.play();
            }
        } else {
            //通过反射调用XNativeView的play方法
            try {
                if (mediaView != null) {
                    Method method = mediaView.getClass().getDeclaredMethod("play");
                    method.setAccessible(true);
                    method.invoke(mediaView);
                }
            } catch (Exception e) {
                if (LogFactory.getLogger().isDebug()) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void pauseVideo() {
        // Like startVideo, stopVideo and setVideoMute, this picks the player by isDraw and does
        // nothing if bindMediaView has not created that player yet.
        if (isDraw) {
            if (feedVideoView != null) {
                feedVideoView.pause();
            }
        } else {
            if (mediaView != null) {
                mediaView.pause();
            }
        }
    }

    @Override
    public void resumeVideo() {
        if (isDraw) {
            if (feedVideoView != null) {
                feedVideoView.resume();
            }
        } else {
            if (mediaView != null) {
                mediaView.resume();
            }
        }
    }

    @Override
    public void stopVideo() {
        if (isDraw) {
            if (feedVideoView != null) {
                feedVideoView.stop();
            }
        } else {
            if (mediaView != null) {
                mediaView.stop();
            }
        }
    }

    @Override
    public void setVideoMute(boolean mute) {
        if (isDraw) {
            if (feedVideoView != null) {
                feedVideoView.setVideoMute(mute);
            }
        } else {
            if (mediaView != null) {
                mediaView.setVideoMute(mute);
            }
        }
    }

    /**
     * A public entry point, separate from the overrides, that reports a click through the same
     * base callback as onAdClick.
     */
    public void onAdClicked() {
        callNativeAdClick();
    }

    @Override
    public long getVideoDuration() {
        if (nativeResponse != null) {
            // The SDK duration is scaled by 1000 using long arithmetic, so 15 becomes 15000
            // without int overflow. After destroy, the base class value is returned instead.
            return nativeResponse.getDuration() * 1000L;
        }
        return super.getVideoDuration();
    }
}
