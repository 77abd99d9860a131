/*
 * Adapts one native ad object from the channel SDK to the framework's WMCustomNativeAdData. The
 * constructor copies title, description, icon, images, pattern type, interaction type, CTA text,
 * custom-video hooks and app privacy info into the base fields. At display time,
 * bindViewForInteraction moves the host's content view into a GdtAdWrapper that takes the content
 * view's old slot, then passes the wrapper, click views and logo params to the SDK. This object
 * registers itself as both event and media listener, so exposure, click, error, download-status
 * and video callbacks become base-class call* methods or go to the media listener wrapper. destroy
 * clears listeners, destroys the SDK object, releases the wrapper and nulls the shared fields, so
 * later guarded calls do nothing or return fallbacks.
 */
package com.velrilio.gdt;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADAppMiitInfo;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.core.api.ad.feed.WMImage;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.natives.WMNativeAdMediaListenerWrapper;
import com.velrilio.sdk.natives.WMNativePrivacyInfo;
import com.velrilio.sdk.natives.WMVideoOption;

import java.util.ArrayList;
import java.util.List;

public class GdtNativeUnifiedAdData extends WMCustomNativeAdData implements NativeADEventListener, NativeADMediaListener {
    private static final String TAG = "gdt." + GdtNativeUnifiedAdData.class.getSimpleName();
    /**
     * SDK ad object; null when the constructor got null or after destroy. Every use outside the
     * constructor checks for null first or returns it as it is.
     */
    private NativeUnifiedADData nativeUnifiedADData;
    /**
     * Stays null until setAdLogoParams is called, and is handed as it is to bindAdToView on each
     * bind.
     */
    private FrameLayout.LayoutParams adLogoParams;
    /** 包装内容视图，使 AdLogo 与原生内容视图在同一父容器；缓存于本实例以便重复绑定时复用 */
    private GdtAdWrapper nativeAdContainer;
    /**
     * Raw strings that getVideoOption parses on each bindMediaView; values it does not recognise
     * leave the SDK builder's default in place.
     */
    private String autoPlayPolicy;
    private String autoPlayMuted;
    private String detailPageMuted;
    /**
     * Besides the draw flag on the base data, this picks the MediaView height in bindMediaView:
     * MATCH_PARENT for draw ads, WRAP_CONTENT otherwise.
     */
    private boolean isDraw;
    /**
     * Receives the video callbacks forwarded below. The constructor creates it with
     * videoInfoFromChannel; setVideoProgressUpdateInterval creates it lazily when it is null.
     */
    private WMNativeAdMediaListenerWrapper nativeAdMediaListenerWrapper;
    /**
     * Lets the media listener wrapper poll playback position and duration from the SDK; both
     * return -1 once nativeUnifiedADData is null.
     */
    private WMNativeAdMediaListenerWrapper.IVideoInfoFromChannel videoInfoFromChannel =
            new WMNativeAdMediaListenerWrapper.IVideoInfoFromChannel() {
                @Override
                public long getVideoProgress() {
                    return nativeUnifiedADData == null ? -1 : nativeUnifiedADData.getVideoCurrentPosition();
                }

                @Override
                public long getVideoDuration() {
                    return nativeUnifiedADData == null ? -1 : nativeUnifiedADData.getVideoDuration();
                }
            };

    /**
     * A null adData returns at once, leaving every field and base value unset; the object then
     * ignores binding and playback calls, and getVideoDuration falls back to the base value.
     */
    public GdtNativeUnifiedAdData(NativeUnifiedADData adData, boolean isDraw, String autoPlayPolicy, String autoPlayMuted, String detailPageMuted) {
        if (adData == null) {
            return;
        }
        // 原生媒体监听器，回调外抛媒体事件
        nativeAdMediaListenerWrapper = new WMNativeAdMediaListenerWrapper(this, videoInfoFromChannel);
        this.nativeUnifiedADData = adData;
        this.autoPlayPolicy = autoPlayPolicy;
        this.autoPlayMuted = autoPlayMuted;
        this.detailPageMuted = detailPageMuted;
        this.isDraw = isDraw;
        // The ad is marked as host-rendered native data rather than express; the draw flag follows
        // the constructor argument.
        this.setIsExpressAd(false);
        this.setIsNativeDrawAd(isDraw);
        this.setTitle(nativeUnifiedADData.getTitle());
        this.setDesc(nativeUnifiedADData.getDesc());
        this.setIconUrl(nativeUnifiedADData.getIconUrl());
        // SDK pattern codes are remapped as they stand: 1 and 4 both become 2, 2 becomes 4, 3
        // stays 3, and any other value becomes 0.
        switch (nativeUnifiedADData.getAdPatternType()) {
            case 1:
                this.setAdPatternType(2);
                break;
            case 2:
                this.setAdPatternType(4);
                break;
            case 3:
                this.setAdPatternType(3);
                break;
            case 4:
                this.setAdPatternType(2);
                break;
            default:
                this.setAdPatternType(0);
                break;
        }
        // App ads get interaction type 1; all other ads get 2.
        if (nativeUnifiedADData.isAppAd()) {
            this.setInteractionType(1);
        } else {
            this.setInteractionType(2);
        }
        // Priority: a canvas ad wins over everything, non-app ads get the browse text, and app ads
        // get text from getAppStatus. Statuses 0 and 32 both yield the download text; a status
        // outside the six listed leaves the CTA text unset.
        if (nativeUnifiedADData.isWeChatCanvasAd()) {
            this.setCTAText("去微信看看");
        } else {
            if (!nativeUnifiedADData.isAppAd()) {
                this.setCTAText("浏览");
            } else {
                switch (nativeUnifiedADData.getAppStatus()) {
                    case 0:
                        this.setCTAText("下载");
                        break;
                    case 1:
                        this.setCTAText("启动");
                        break;
                    case 4:
                        this.setCTAText("下载中...");
                        break;
                    case 8:
                        this.setCTAText("安装");
                        break;
                    case 16:
                        this.setCTAText("下载失败,重新下载");
                        break;
                    case 32:
                        this.setCTAText("下载");
                        break;
                }
            }
        }

        // A non-empty imgUrl wins and becomes a one-element URL list; otherwise each imgList entry
        // is wrapped. With neither, an empty image list is set and the URL list is left untouched.
        List<WMImage> imageList = new ArrayList<>();
        String imgUrl = nativeUnifiedADData.getImgUrl();
        List<String> imgList = nativeUnifiedADData.getImgList();
        if (!TextUtils.isEmpty(imgUrl)) {
            imageList.add(getImage(imgUrl));
            List<String> list = new ArrayList<>();
            list.add(imgUrl);
            this.setImageUrlList(list);
        } else if (imgList != null) {
            for (int i = 0; i < imgList.size(); i++) {
                imageList.add(getImage(imgList.get(i)));
            }
            this.setImageUrlList(imgList);
        }
        this.setImageList(imageList);
        // Installed only when the SDK offers a custom video at construction. Each hook re-fetches
        // getCustomizeVideo() on every call and does nothing, or returns null, once destroy has
        // cleared the ad data.
        if (null != nativeUnifiedADData.getCustomizeVideo()) {
            this.setCustomizeVideo(new WMNativeAdData.CustomizeVideo() {
                @Override
                public String getVideoUrl() {
                    if (nativeUnifiedADData == null) {
                        return null;
                    }
                    return nativeUnifiedADData.getCustomizeVideo().getVideoUrl();
                }

                @Override
                public void reportVideoPreload() {
                    if (nativeUnifiedADData == null) {
                    } else {
                        nativeUnifiedADData.getCustomizeVideo().reportVideoPreload();
                    }
                }

                @Override
                public void reportVideoStart() {
                    if (nativeUnifiedADData == null) {
                    } else {
                        nativeUnifiedADData.getCustomizeVideo().reportVideoStart();
                    }
                }

                @Override
                public void reportVideoPause(long videoDuration) {
                    if (nativeUnifiedADData == null) {
                    } else {
                        nativeUnifiedADData.getCustomizeVideo().reportVideoPause(videoDuration);
                    }
                }

                @Override
                public void reportVideoResume(long videoDuration) {
                    if (nativeUnifiedADData == null) {
                    } else {
                        nativeUnifiedADData.getCustomizeVideo().reportVideoResume(videoDuration);
                    }
                }

                @Override
                public void reportVideoCompleted() {
                    if (nativeUnifiedADData == null) {
                    } else {
                        nativeUnifiedADData.getCustomizeVideo().reportVideoCompleted();
                    }
                }

                @Override
                public void reportVideoError(long errorCode, int currentPosition, int videoDuration) {
                    if (nativeUnifiedADData == null) {
                    } else {
                        nativeUnifiedADData.getCustomizeVideo().reportVideoError(errorCode, currentPosition, videoDuration);
                    }
                }
            });
        }
        // App info is set only when the SDK returns it; otherwise the base app info is not
        // touched.
        NativeUnifiedADAppMiitInfo appMiitInfo = nativeUnifiedADData.getAppMiitInfo();
        if (null != appMiitInfo) {
            WMNativePrivacyInfo appInfo = new WMNativePrivacyInfo(appMiitInfo.getAppName(),
                    appMiitInfo.getVersionName(),
                    appMiitInfo.getPackageSizeBytes(),
                    "",
                    appMiitInfo.getAuthorName(),
                    appMiitInfo.getPrivacyAgreement(),
                    "",
                    appMiitInfo.getPermissionsUrl(),
                    appMiitInfo.getDescriptionUrl());
            this.setAppInfo(appInfo);
        }
    }

    /**
     * The WMImage reports valid unconditionally and reads its size from the ad's picture size on
     * each call, so all images share one width and height. Both return 0 after destroy.
     */
    private WMImage getImage(final String imageUrl) {
        return new WMImage() {
            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public int getHeight() {
                return nativeUnifiedADData == null ? 0 : nativeUnifiedADData.getPictureHeight();
            }

            @Override
            public int getWidth() {
                return nativeUnifiedADData == null ? 0 : nativeUnifiedADData.getPictureWidth();
            }

            @Override
            public String getImageUrl() {
                return imageUrl;
            }
        };
    }

    /**
     * Read only inside bindToChannel, so a new value takes effect on the next
     * bindViewForInteraction, not on a view that is already bound.
     */
    @Override
    public void setAdLogoParams(FrameLayout.LayoutParams adLogoParams) {
        this.adLogoParams = adLogoParams;
    }

    /**
     * 将广告素材绑定到内容视图，内容视图会被包装进 {@code NativeAdContainer} 壳中
     *
     * @param context       容器环境
     * @param contentView   上层渲染容器
     * @param clickViews    可点击的 View 集合
     * @param creativeViews 可点击的创意 View 集合
     * @param dislikeView   负反馈按钮 view，可为空
     */
    @Override
    public void bindViewForInteraction(Context context, View contentView, List<View> clickViews, List<View> creativeViews, View dislikeView) {
        // With no ad data or no content view, nothing is wrapped and no event listener is
        // registered.
        if (nativeUnifiedADData == null || null == contentView) {
            return;
        }
        // One wrapper per instance, created on first bind and reused until destroy releases it.
        if (nativeAdContainer == null) {
            nativeAdContainer = new GdtAdWrapper(context);
        }
        // 内容已挂在当前壳中时直接重新绑定
        if (nativeAdContainer.boundContentView == contentView && contentView.getParent() == nativeAdContainer) {
            bindToChannel(context, nativeAdContainer, clickViews, creativeViews, dislikeView);
            return;
        }
        // Any previous content goes back into the slot the wrapper held, leaving the wrapper
        // parentless before the new content is placed.
        nativeAdContainer.unwrapContent();
        // The content is still inside a wrapper from an earlier binding. That wrapper is
        // dismantled and this instance's wrapper takes its place.
        if (contentView.getParent() instanceof GdtAdWrapper) {
            GdtAdWrapper oldWrapper = (GdtAdWrapper) contentView.getParent();
            if (oldWrapper.getParent() instanceof ViewGroup) {
                ViewGroup outerParent = (ViewGroup) oldWrapper.getParent();
                // Index and layout params are read before removal so the new wrapper can occupy
                // the exact slot. The content is removed from the old wrapper before release, so
                // release's unwrap finds it already gone and does not re-add it to the outer
                // parent.
                int oldIndex = outerParent.indexOfChild(oldWrapper);
                ViewGroup.LayoutParams previousOuter = oldWrapper.getLayoutParams();
                outerParent.removeView(oldWrapper);
                oldWrapper.removeView(contentView);
                oldWrapper.release();
                nativeAdContainer.bindContent(contentView);
                nativeAdContainer.attachOuter(outerParent, oldIndex, previousOuter);
            } else {
                // The old wrapper has no parent, so the content moves into this wrapper, which is
                // itself left unattached.
                oldWrapper.removeView(contentView);
                oldWrapper.release();
                nativeAdContainer.bindContent(contentView);
            }
        } else if (contentView.getParent() instanceof ViewGroup) {
            // Plain parent: the wrapper takes the content's index and its layout params, while the
            // content gets the inner MATCH_PARENT params. For example, content at index 2 of a
            // list with a fixed 300px height becomes a wrapper at index 2 with that 300px params,
            // and the content fills it.
            ViewGroup oldParent = (ViewGroup) contentView.getParent();
            int oldIndex = oldParent.indexOfChild(contentView);
            ViewGroup.LayoutParams previousLayout = contentView.getLayoutParams();
            oldParent.removeView(contentView);
            nativeAdContainer.bindContent(contentView);
            nativeAdContainer.attachOuter(oldParent, oldIndex, previousLayout);
        } else {
            // The content has no parent, so it is wrapped but the wrapper is not attached
            // anywhere.
            nativeAdContainer.bindContent(contentView);
        }
        // Binding happens only after the wrapper holds the content, so the SDK gets the container
        // that actually sits in the hierarchy.
        bindToChannel(context, nativeAdContainer, clickViews, creativeViews, dislikeView);
    }

    /**
     * 包装内容视图的 NativeAdContainer 壳
     */
    private static final class GdtAdWrapper extends NativeAdContainer {
        /**
         * The content placed by bindContent. unwrapContent clears it even when the content has
         * since moved to another parent.
         */
        private View boundContentView;
        /**
         * One MATCH_PARENT params object reused for each bound content. onMeasure rewrites its
         * width and height and compares by identity to tell whether the content still uses it;
         * release drops it.
         */
        private FrameLayout.LayoutParams innerLayoutParams;

        GdtAdWrapper(Context context) {
            super(context);
        }

        /**
         * 若已有内容，先 {@link #unwrapContent()} 再绑定新内容，灌入 MATCH_PARENT 布局参数后挂入本壳。
         */
        void bindContent(View content) {
            if (boundContentView != null) {
                unwrapContent();
            }
            if (innerLayoutParams == null) {
                innerLayoutParams = new FrameLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT);
            }
            // ViewGroup.addView throws IllegalStateException for a child that already has a
            // parent, so the content is detached first.
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            this.addView(content, innerLayoutParams);
            boundContentView = content;
        }

        /**
         * 将本壳挂入外层父容器，未给布局参数时使用 WRAP_CONTENT。
         */
        void attachOuter(ViewGroup outerParent, int outerIndex, ViewGroup.LayoutParams previousLayout) {
            if (outerParent == null) {
                return;
            }
            // The wrapper is detached first for the same addView rule, which also makes this safe
            // to call again on an attached wrapper.
            if (this.getParent() instanceof ViewGroup) {
                ((ViewGroup) this.getParent()).removeView(this);
            }
            // Null params fall back to WRAP_CONTENT on both axes.
            ViewGroup.LayoutParams wrapLayout = previousLayout;
            if (wrapLayout == null) {
                wrapLayout = neutralOuterParams();
            }
            // An index from 0 to getChildCount() inserts there; anything else, such as -1 from
            // indexOfChild on a missing child, appends at the end instead of throwing.
            if (outerIndex >= 0 && outerIndex <= outerParent.getChildCount()) {
                outerParent.addView(this, outerIndex, wrapLayout);
            } else {
                outerParent.addView(this, wrapLayout);
            }
        }

        /**
         * 将绑定内容从壳中摘出并放回壳所在位置，仅在内容仍挂在本壳中时生效。
         */
        void unwrapContent() {
            // The reference is dropped before the check, so a stale content pointer is cleared
            // even when nothing is moved back.
            View content = boundContentView;
            boundContentView = null;
            if (null == content || content.getParent() != this) {
                return;
            }
            // The wrapper's own params were the content's original params when attachOuter got
            // them, so they go back to the content here.
            ViewGroup.LayoutParams wrapLayout = this.getLayoutParams();
            if (this.getParent() instanceof ViewGroup) {
                ViewGroup grandParent = (ViewGroup) this.getParent();
                int wrapIndex = grandParent.indexOfChild(this);
                grandParent.removeView(this);
                this.removeView(content);
                // The content takes the wrapper's index in the grandparent, so the layout looks as
                // it did before wrapping.
                grandParent.addView(content, wrapIndex,
                        wrapLayout != null ? wrapLayout : neutralOuterParams());

            } else {
                this.removeView(content);
                // With no grandparent, the content only gets its params back and stays parentless.
                content.setLayoutParams(wrapLayout != null ? wrapLayout : neutralOuterParams());
            }
            // The wrapper is reset to neutral WRAP_CONTENT params so a later attach carries no
            // leftover size from the last slot.
            this.setLayoutParams(neutralOuterParams());
        }

        /**
         * 解除内容绑定并从父容器中移除本壳。
         */
        void release() {
            // Unwraps first so any content still inside goes back to where the wrapper sat before
            // the wrapper is detached.
            if (boundContentView != null) {
                unwrapContent();
            }
            boundContentView = null;
            innerLayoutParams = null;
            this.setLayoutParams(neutralOuterParams());
            // Detaching last means release also works when nothing was bound.
            if (this.getParent() instanceof ViewGroup) {
                ((ViewGroup) this.getParent()).removeView(this);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View content = boundContentView;
            FrameLayout.LayoutParams innerLp = innerLayoutParams;
            // 仅当内容仍使用本壳的内层布局参数时，按外层尺寸同步内层宽高
            if (content != null && content.getParent() == this
                        && innerLp != null && content.getLayoutParams() == innerLp) {
                ViewGroup.LayoutParams outerLp = getLayoutParams();
                int wSpec = outerLp != null ? outerLp.width : LayoutParams.WRAP_CONTENT;
                int hSpec = outerLp != null ? outerLp.height : LayoutParams.WRAP_CONTENT;
                innerLp.width = resolveInnerSize(wSpec, MeasureSpec.getMode(widthMeasureSpec));
                innerLp.height = resolveInnerSize(hSpec, MeasureSpec.getMode(heightMeasureSpec));
            }
            // The inner params are changed before super.onMeasure, so the children are measured
            // with the updated width and height in this same pass.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * A new object on every call, so no two views ever share one params instance.
         */
        private static ViewGroup.LayoutParams neutralOuterParams() {
            return new ViewGroup.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        /**
         * Yields WRAP_CONTENT only when the wrapper wraps on that axis and the parent's mode is
         * not EXACTLY; every other case yields MATCH_PARENT.
         */
        private static int resolveInnerSize(int wrapSpec, int measureMode) {
            if (wrapSpec != LayoutParams.WRAP_CONTENT
                        || measureMode == MeasureSpec.EXACTLY) {
                return LayoutParams.MATCH_PARENT;
            }
            return LayoutParams.WRAP_CONTENT;
        }
    }

    private void bindToChannel(Context context, GdtAdWrapper container, List<View> clickViews, List<View> creativeViews, View dislikeView) {
        if (nativeUnifiedADData != null) {
            // This object is registered before bindAdToView so exposure and click events from the
            // bound view reach onADExposed and onADClicked.
            nativeUnifiedADData.setNativeAdEventListener(this);
            nativeUnifiedADData.bindAdToView(context, container, adLogoParams, clickViews, creativeViews);
        }
        // The dislike listener is wired even when the ad data is gone, and it replaces any
        // existing click listener on that view. Each click reports a dislike selection with the
        // fixed arguments shown.
        if (null != dislikeView) {
            dislikeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogFactory.getLogger().i(TAG, () -> "onDislikeClick");
                    callNativeAdDislikeSelect(0, "gdt", true);
                }
            });
        }
    }

    @Override
    public void bindImageViews(Context context, List<ImageView> imageViews, int logoLayoutRes) {
        if (nativeUnifiedADData != null) {
            // Image binding is left entirely to the SDK; it does nothing after destroy.
            nativeUnifiedADData.bindImageViews(imageViews, logoLayoutRes);
        }
    }

    @Override
    public void bindMediaView(Context context, ViewGroup mediaView) {
        if (nativeUnifiedADData != null) {
            // A null mediaView still calls bindMediaView, but with a null MediaView, so the SDK
            // gets the options and listener without a view.
            MediaView videoView = null;
            if (null != mediaView) {
                // A new MediaView is made on every call; a fresh view has no layout params, so the
                // isDraw branch always picks them.
                videoView = new MediaView(context);
                videoView.setBackgroundColor(Color.BLACK);
                ViewGroup.LayoutParams mediaViewLP = videoView.getLayoutParams();
                if (null == mediaViewLP) {
                    if (isDraw) {
                        mediaViewLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    } else {
                        mediaViewLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                }
                // Clearing the container drops any MediaView left from an earlier call before the
                // new one is added.
                mediaView.removeAllViews();
                mediaView.addView(videoView, mediaViewLP);
            }
            // This object is passed as the media listener, so the video callbacks below receive
            // this view's events.
            nativeUnifiedADData.bindMediaView(videoView, getVideoOption(), this);
        }
    }

    private VideoOption getVideoOption() {
        VideoOption.Builder builder = new VideoOption.Builder();
        WMVideoOption mediaViewOption = getMediaViewOption();
        // Host options are used when set; otherwise cover image, progress bar, detail page and
        // user control are all enabled.
        if (mediaViewOption != null) {
            builder.setNeedCoverImage(mediaViewOption.isNeedCoverImage());
            builder.setNeedProgressBar(mediaViewOption.isNeedProgressBar());
            builder.setEnableDetailPage(mediaViewOption.isEnableDetailPage());
            builder.setEnableUserControl(mediaViewOption.isEnableUserControl());
        } else {
            builder.setNeedCoverImage(true);
            builder.setNeedProgressBar(true);
            builder.setEnableDetailPage(true);
            builder.setEnableUserControl(true);
        }
        // Matching is exact and case-sensitive: only WIFI, ALWAYS or NEVER set a policy, so "wifi"
        // leaves the SDK default.
        if (!TextUtils.isEmpty(autoPlayPolicy)) {
            if (autoPlayPolicy.equals("WIFI")) {
                builder.setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI);
            } else if (autoPlayPolicy.equals("ALWAYS")) {
                builder.setAutoPlayPolicy(VideoOption.AutoPlayPolicy.ALWAYS);
            } else if (autoPlayPolicy.equals("NEVER")) {
                builder.setAutoPlayPolicy(VideoOption.AutoPlayPolicy.NEVER);
            }
        }
        // Only "1" or "0" change muting; a value such as "true" sets nothing, and the same rule
        // holds for detailPageMuted.
        if (!TextUtils.isEmpty(autoPlayMuted)) {
            if (autoPlayMuted.equals("1")) {
                builder.setAutoPlayMuted(true);
            } else if (autoPlayMuted.equals("0")) {
                builder.setAutoPlayMuted(false);
            }
        }
        if (!TextUtils.isEmpty(detailPageMuted)) {
            if (detailPageMuted.equals("1")) {
                builder.setDetailPageMuted(true);
            } else if (detailPageMuted.equals("0")) {
                builder.setDetailPageMuted(false);
            }
        }
        return builder.build();
    }

    @Override
    public Object getOriginNativeAdData() {
        // Returns null after destroy or when constructed with null.
        return nativeUnifiedADData;
    }

    @Override
    public void destroy() {
        // Listeners are cleared before the SDK object is destroyed. Nulling the field then turns
        // every guarded method into a no-op or fallback.
        super.destroy();
        if (nativeUnifiedADData != null) {
            nativeUnifiedADData.setNativeAdEventListener(null);
            nativeUnifiedADData.setDownloadConfirmListener(null);
            nativeUnifiedADData.destroy();
            nativeUnifiedADData = null;
        }
        // release puts the content back into the slot the wrapper held and removes the wrapper, so
        // the host view stays in its layout.
        if (nativeAdContainer != null) {
            nativeAdContainer.release();
            nativeAdContainer = null;
        }
        if (nativeAdMediaListenerWrapper != null) {
            nativeAdMediaListenerWrapper.destroy();
            nativeAdMediaListenerWrapper = null;
        }
        videoInfoFromChannel = null;
    }


    @Override
    public void onADExposed() {
        LogFactory.getLogger().i(TAG, () -> "onADExposed");
        callNativeAdShow();
    }

    @Override
    public void onADClicked() {
        LogFactory.getLogger().i(TAG, () -> "onADClicked");
        callNativeAdClick();
    }

    @Override
    public void onADError(AdError error) {
        LogFactory.getLogger().i(TAG, () -> "onADError: " + (null == error ? "null" : error.getErrorCode() + ":" + error.getErrorMsg()));
        // The copied ERROR_ADN_SHOW gets the SDK code and message appended, for example ";
        // onADError: 123; text"; a null error appends only "; onADError".
        TBError errorType = TBError.ERROR_ADN_SHOW.copy();
        errorType.setMessage(errorType.getMessage() + (error == null ? "; onADError" : String.format("; onADError: %d; %s", error.getErrorCode(), error.getErrorMsg())));
        callNativeAdShowError(new WMAdapterError(errorType.getErrorCode(), errorType.getMessage()));
    }

    @Override
    public void onADStatusChanged() {
        // Maps the current app status to one download callback, with appName taken from app info
        // or left blank. The numbers 1000 and 500 are passed as they stand; an unlisted status
        // fires nothing, and the CTA text set in the constructor is not refreshed here.
        if (nativeUnifiedADData != null) {
            String appName = "";
            if (nativeUnifiedADData.getAppMiitInfo() != null) {
                appName = nativeUnifiedADData.getAppMiitInfo().getAppName();
            }
            switch (nativeUnifiedADData.getAppStatus()) {
                case 0:
                    callNativeAdAPKDownloadIdle();
                    return;
                case 1:
                    callNativeAdAPKDownloadInstalled("", appName);
                    return;
                case 4:
                    callNativeAdAPKDownloadActive(1000, 500, "", appName);
                    return;
                case 8:
                    callNativeAdAPKDownloadFinished(1000, "", appName);
                    return;
                case 16:
                    callNativeAdAPKDownloadFailed(1000, 500, "", appName);
                    return;
                case 32:
                    callNativeAdAPKDownloadPaused(1000, 500, "", appName);
                    return;
            }
        }
    }

    @Override
    public void onVideoLoading() {
        // 当前版本不实现
    }

    @Override
    public void onVideoReady() {
        // 当前版本不实现
    }

    @Override
    public void onVideoLoaded(int totalTime) {
        // totalTime is not used; the wrapper gets only the load event.
        if (nativeAdMediaListenerWrapper != null) {
            nativeAdMediaListenerWrapper.onVideoLoad();
        }
    }

    @Override
    public void onVideoStart() {
        // The duration comes from the SDK, so start is not reported after the ad data is gone.
        if (nativeAdMediaListenerWrapper != null && nativeUnifiedADData != null) {
            nativeAdMediaListenerWrapper.onVideoStart(nativeUnifiedADData.getVideoDuration());
        }
    }

    @Override
    public void onVideoPause() {
        if (nativeAdMediaListenerWrapper != null) {
            nativeAdMediaListenerWrapper.onVideoPause();
        }
    }

    @Override
    public void onVideoStop() {
        // 当前版本不实现
    }

    @Override
    public void onVideoResume() {
        if (nativeAdMediaListenerWrapper != null) {
            nativeAdMediaListenerWrapper.onVideoResume();
        }
    }

    @Override
    public void onVideoCompleted() {
        if (nativeAdMediaListenerWrapper != null) {
            nativeAdMediaListenerWrapper.onVideoCompleted();
        }
    }

    @Override
    public void onVideoError(AdError error) {
        // The error message is built whether or not the wrapper exists, using the same appending
        // format as onADError, but it is forwarded only when the wrapper is present.
        TBError errorType = TBError.ERROR_ADN_SHOW.copy();
        errorType.setMessage(errorType.getMessage() + (error == null ? "; onVideoError" : String.format("; onVideoError: %d; %s", error.getErrorCode(), error.getErrorMsg())));
        if (nativeAdMediaListenerWrapper != null) {
            nativeAdMediaListenerWrapper.onVideoError(new WMAdapterError(errorType.getErrorCode(), errorType.getMessage()));
        }
    }

    @Override
    public void onVideoClicked() {
        // 当前版本不实现
    }

    @Override
    public void onVideoInit() {
        // 当前版本不实现
    }

    @Override
    public void startVideo() {
        // Playback controls below delegate straight to the SDK and do nothing once destroy has
        // cleared the ad data.
        if (nativeUnifiedADData != null) {
            nativeUnifiedADData.startVideo();
        }
    }

    @Override
    public void pauseVideo() {
        if (nativeUnifiedADData != null) {
            nativeUnifiedADData.pauseVideo();
        }
    }

    @Override
    public void resumeVideo() {
        if (nativeUnifiedADData != null) {
            nativeUnifiedADData.resumeVideo();
        }
    }

    @Override
    public void stopVideo() {
        if (nativeUnifiedADData != null) {
            nativeUnifiedADData.stopVideo();
        }
    }

    @Override
    public void setVideoMute(boolean isMute) {
        if (nativeUnifiedADData != null) {
            nativeUnifiedADData.setVideoMute(isMute);
        }
    }

    @Override
    public void setVideoProgressUpdateInterval(int interval) {
        // When no wrapper exists, for example after destroy or after a null adData, one is created
        // with the single-argument constructor, so it has no channel progress source.
        if (nativeAdMediaListenerWrapper == null) {
            nativeAdMediaListenerWrapper = new WMNativeAdMediaListenerWrapper(this);
        }
        nativeAdMediaListenerWrapper.setVideoProgressUpdateInterval(interval);
    }

    @Override
    public long getVideoDuration() {
        // After destroy, or when constructed with null, the base class value is returned instead.
        if (nativeUnifiedADData != null) {
            return nativeUnifiedADData.getVideoDuration();
        }
        return super.getVideoDuration();
    }
}
