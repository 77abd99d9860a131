/*
 * Wraps one Kuaishou KsNativeAd as a WindMill self-rendered native ad. The constructor copies the
 * ad's text, images, app privacy details, video size and logo into the base class and installs
 * video-report hooks; for interaction type 1 it also forwards download progress.
 * bindViewForInteraction registers the caller's views for clicks and impressions and fetches the
 * SDK video view, keeping it only through a weak reference. bindMediaView later moves that view
 * into the media container, so it shows video only when called after bindViewForInteraction.
 * destroy clears the ad reference, and after that every method and callback that checks it does
 * nothing.
 */
package com.velrilio.kuaishou;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.czhj.sdk.common.utils.ImageManager;
import com.kwad.sdk.api.KsAdVideoPlayConfig;
import com.kwad.sdk.api.KsAppDownloadListener;
import com.kwad.sdk.api.KsImage;
import com.kwad.sdk.api.KsNativeAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.core.api.ad.feed.WMImage;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.natives.WMNativePrivacyInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KsNativeUnifiedAdData extends WMCustomNativeAdData {
    private static final String TAG = "kuaishou." + KsNativeUnifiedAdData.class.getSimpleName();
    /**
     * Fixed at construction; becomes the video sound setting in bindViewForInteraction.
     */
    private boolean enableSound;
    /**
     * When true, every registered view gets click type 2, overriding the per-list types 1 and 3
     * used otherwise.
     */
    private boolean showDownloadDialog;
    /**
     * Null when the constructor got a null ad or after destroy; every method and callback checks
     * it before use.
     */
    private KsNativeAd ksNativeAd;
    /**
     * Set only by bindViewForInteraction when the SDK returns a video view; weak so this object
     * does not keep the view alive after its layout is released.
     */
    private WeakReference<View> videoViewRef;

    public KsNativeUnifiedAdData(Context context, KsNativeAd ad, boolean showDownloadDialog, boolean enableSound) {
        // A null ad returns before any field or setter runs, leaving an empty object whose later
        // calls all return early or fall back to the base class.
        if (ad == null) {
            return;
        }

        this.showDownloadDialog = showDownloadDialog;
        this.enableSound = enableSound;

        this.ksNativeAd = ad;
        setIsExpressAd(false);
        setIsNativeDrawAd(false);

        // Interaction type 1 passes through as 1, and every other value, including unknown ones,
        // becomes 2. The same test picks the title, the default CTA label and whether the download
        // listener is installed below.
        if (ksNativeAd.getInteractionType() == 1) {
            setInteractionType(1);
        } else {
            setInteractionType(2);
        }
        // Material types map 2 to 2, 3 to 3, 1 or 8 to 4, and anything else to pattern 0; for
        // example, a material type of 8 yields pattern 4.
        if (ksNativeAd.getMaterialType() == 2) {
            setAdPatternType(2);
        } else if (ksNativeAd.getMaterialType() == 3) {
            setAdPatternType(3);
        } else if (ksNativeAd.getMaterialType() == 1
                || ksNativeAd.getMaterialType() == 8) {
            setAdPatternType(4);
        } else {
            setAdPatternType(0);
        }

        if (ksNativeAd.getInteractionType() == 1) {
            setTitle(ksNativeAd.getAppName());
        } else {
            setTitle(ksNativeAd.getProductName());
        }

        // The SDK's own action text wins when it is non-empty; otherwise a fixed default label is
        // chosen by interaction type.
        if (!TextUtils.isEmpty(ksNativeAd.getActionDescription())) {
            setCTAText(ksNativeAd.getActionDescription());
        } else {
            if (ksNativeAd.getInteractionType() == 1) {
                setCTAText("立即下载");
            } else {
                setCTAText("查看详情");
            }
        }

        List<KsImage> imageList = ksNativeAd.getImageList() != null ? ksNativeAd.getImageList() : new ArrayList<>();
        List<String> imageUrlList = new ArrayList<>();
        List<WMImage> wmImageList = new ArrayList<>();
        // A null image list (as a video ad may have) counts as empty; null entries are skipped, so
        // both lists can be shorter than the source list.
        for (KsImage image : imageList) {
            if (image != null) {
                imageUrlList.add(image.getImageUrl());

                // Each wrapper reads from its KsImage on every call rather than storing the
                // values.
                wmImageList.add(new WMImage() {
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
        }
        setImageList(wmImageList);
        setImageUrlList(imageUrlList);
        setDesc(ksNativeAd.getAdDescription());
        setIconUrl(ksNativeAd.getAppIconUrl());

        WMNativePrivacyInfo privacyInfo = new WMNativePrivacyInfo(
                ksNativeAd.getAppName(),
                ksNativeAd.getAppVersion(),
                ksNativeAd.getAppPackageSize(),
                ksNativeAd.getAppPackageName(),
                ksNativeAd.getCorporationName(),
                ksNativeAd.getAppPrivacyUrl(),
                ksNativeAd.getPermissionInfo(),
                ksNativeAd.getPermissionInfoUrl(),
                ksNativeAd.getIntroductionInfoUrl()
        );
        setAppInfo(privacyInfo);

        // The logo loads asynchronously, so setAdLogo may run after the constructor returns; with
        // a null context or a failed load the logo stays unset.
        if (context != null) {
            ImageManager.with(context).getBitmap(ksNativeAd.getAdSourceLogoUrl(0), new ImageManager.BitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    setAdLogo(bitmap);
                }

                @Override
                public void onBitmapLoadFailed() {

                }
            });
        }

        setVideoHeight(ksNativeAd.getVideoHeight());
        setVideoWidth(ksNativeAd.getVideoWidth());

        // Only start and completion are reported back to the SDK; preload, error, pause and resume
        // are accepted and ignored. The null checks matter because destroy can clear ksNativeAd
        // while the player still calls in.
        setCustomizeVideo(new WMNativeAdData.CustomizeVideo() {
            @Override
            public void reportVideoPreload() {

            }

            @Override
            public String getVideoUrl() {
                return ksNativeAd == null ? null : ksNativeAd.getVideoUrl();
            }

            @Override
            public void reportVideoStart() {
                if (ksNativeAd == null) {
                    return;
                }

                ksNativeAd.reportAdVideoPlayStart();
            }

            @Override
            public void reportVideoError(long currentPosition, int errorCode, int extra) {
            }


            @Override
            public void reportVideoPause(long currentPosition) {
            }

            @Override
            public void reportVideoResume(long currentPosition) {
            }

            @Override
            public void reportVideoCompleted() {
                if (ksNativeAd == null) {
                    return;
                }

                ksNativeAd.reportAdVideoPlayEnd();
            }
        });

        // Download callbacks are wired only for interaction type 1. Progress is forwarded with a
        // fixed first argument of 100, an empty string and the app name, and a start event
        // forwards nothing.
        if (ksNativeAd.getInteractionType() == 1) {
            ksNativeAd.setDownloadListener(new KsAppDownloadListener() {
                @Override
                public void onIdle() {
                    callNativeAdAPKDownloadIdle();
                }

                @Override
                public void onDownloadStarted() {

                }

                @Override
                public void onProgressUpdate(int progress) {
                    if (ksNativeAd == null) {
                        return;
                    }

                    callNativeAdAPKDownloadActive(100, progress, "", ksNativeAd.getAppName());
                }

                @Override
                public void onDownloadFinished() {
                    if (ksNativeAd == null) {
                        return;
                    }

                    callNativeAdAPKDownloadFinished(100, "", ksNativeAd.getAppName());
                }

                @Override
                public void onInstalled() {
                    if (ksNativeAd == null) {
                        return;
                    }

                    callNativeAdAPKDownloadInstalled("", ksNativeAd.getAppName());
                }

                @Override
                public void onDownloadFailed() {
                    if (ksNativeAd == null) {
                        return;
                    }

                    callNativeAdAPKDownloadFailed(100, 50, "", ksNativeAd.getAppName());
                }
            });
        }
    }

    @Override
    public Object getOriginNativeAdData() {
        return ksNativeAd;
    }

    @Override
    public long getVideoDuration() {
        if (ksNativeAd != null) {
            // The SDK duration is multiplied by 1000 as a long, so 15 becomes 15000.
            return ksNativeAd.getVideoDuration() * 1000L;
        }

        return super.getVideoDuration();
    }

    @Override
    public void bindViewForInteraction(Context context, View container, List<View> clickViewList, List<View> creativeViewList, View closeView) {

        if (ksNativeAd == null) {
            return;
        }

        // Maps each view to a click type. With showDownloadDialog off, click views get 1 and
        // creative views get 3; a view in both lists ends as 3 because the creative loop runs
        // second and put overwrites. With it on, every view gets 2.
        Map<View, Integer> viewIntegerMap = new HashMap<>();
        if (clickViewList != null && !clickViewList.isEmpty()) {
            for (int i = 0; i < clickViewList.size(); i++) {
                if (showDownloadDialog) {
                    viewIntegerMap.put(clickViewList.get(i), 2);
                } else {
                    viewIntegerMap.put(clickViewList.get(i), 1);
                }
            }
        }
        if (creativeViewList != null && !creativeViewList.isEmpty()) {
            for (int i = 0; i < creativeViewList.size(); i++) {
                if (showDownloadDialog) {
                    viewIntegerMap.put(creativeViewList.get(i), 2);
                } else {
                    viewIntegerMap.put(creativeViewList.get(i), 3);
                }
            }
        }

        // Sound follows enableSound and dataFlowAutoStart is on; the config applies only to the
        // video view fetched next.
        KsAdVideoPlayConfig videoPlayConfig = new KsAdVideoPlayConfig.Builder()
                .videoSoundEnable(enableSound)
                .dataFlowAutoStart(true)
                .build();

        // When this returns null, videoViewRef keeps whatever an earlier call stored.
        final View videoView = ksNativeAd.getVideoView(context, videoPlayConfig);
        if (videoView != null) {
            videoViewRef = new WeakReference<>(videoView);
        }

        KsNativeAd.AdInteractionListener adInteractionListener = new KsNativeAd.AdInteractionListener() {
            // Both callbacks only log and forward to the base class; the SDK's view and ad
            // arguments are not used.
            @Override
            public void onAdClicked(View view, KsNativeAd ksNativeAd) {
                LogFactory.getLogger().i(TAG, () -> "onAdClicked");
                callNativeAdClick();
            }

            @Override
            public void onAdShow(final KsNativeAd ksNativeAd) {
                LogFactory.getLogger().i(TAG, () -> "onAdShow");
                callNativeAdShow();
            }

            @Override
            public boolean handleDownloadDialog(DialogInterface.OnClickListener downloadConfirmListener) {
                return false;
            }

            @Override
            public void onDownloadTipsDialogShow() {
            }

            @Override
            public void onDownloadTipsDialogDismiss() {
            }
        };

        Activity activity = null;
        // The click-type map is registered only when the context is an Activity. Otherwise the
        // plain-list overload is used, whenever there is a click list.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }

        // The video view, when present, gets the same click type as creative views. The container
        // must be a ViewGroup, since it is cast without a check here and below.
        if (activity != null) {

            if (videoView != null) {
                if (showDownloadDialog) {
                    viewIntegerMap.put(videoView, 2);
                } else {
                    viewIntegerMap.put(videoView, 3);
                }
            }
            ksNativeAd.registerViewForInteraction(activity, (ViewGroup) container, viewIntegerMap, adInteractionListener);
        } else if (clickViewList != null) {
            // This adds the video view, if any, to the caller's own list object.
            if (videoView != null) {
                clickViewList.add(videoView);
            }
            ksNativeAd.registerViewForInteraction((ViewGroup) container, clickViewList, adInteractionListener);
        }

        // A click on the close view reports a dislike with index 0, the source name and a true
        // flag; nothing is removed from the layout here.
        if (closeView != null) {

            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callNativeAdDislikeSelect(0, "kuaishou", true);
                }
            });
        }
    }

    @Override
    public void bindMediaView(Context context, ViewGroup adMediaView) {
        if (ksNativeAd == null) {
            return;
        }

        // The listener is set on every call, replacing any earlier one, even when no video view is
        // available to show.
        ksNativeAd.setVideoPlayListener(new KsNativeAd.VideoPlayListener() {
            @Override
            public void onVideoPlayStart() {
                callNativeAdVideoStart();
            }


            @Override
            public void onVideoPlayPause() {
                callNativeAdVideoPause();
            }

            @Override
            public void onVideoPlayResume() {
                callNativeAdVideoResume();
            }

            @Override
            public void onVideoPlayError(int code, int extra) {
                TBError tbError = TBError.ERROR_ADN_SHOW.copy();
                // The SDK code and extra are appended to the base message; for example, codes 3
                // and 0 add "; onVideoPlayError: 3; 0".
                tbError.setMessage(tbError.getMessage() + String.format("; onVideoPlayError: %d; %d", code, extra));
                callNativeAdVideoError(new WMAdapterError(tbError.getErrorCode(), tbError.getMessage()));
            }

            @Override
            public void onVideoPlayComplete() {
                callNativeAdVideoCompleted();
            }

            @Override
            public void onVideoPlayReady() {
                callNativeAdVideoLoad();
            }
        });

        // Nothing is attached when bindViewForInteraction has not stored a view or the view has
        // been garbage collected.
        if (adMediaView != null && videoViewRef != null) {
            View videoView = videoViewRef.get();
            if (videoView != null) {
                // An Android view can have only one parent, so it is detached from its current
                // parent first; without this, addView would throw.
                if (videoView.getParent() != null && videoView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) videoView.getParent()).removeView(videoView);
                }
                // Clearing the container first keeps repeated binds from stacking views. The video
                // fills the width and wraps its height.
                adMediaView.removeAllViews();
                adMediaView.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public void bindImageViews(Context context, List<ImageView> imageViews, int defaultImageRes) {

        if (ksNativeAd == null) {
            return;
        }

        // imageViews must be non-null, since isEmpty is called on it directly.
        if (imageViews.isEmpty()) {
            return;
        }

        // Material type 2 fills only the first image view from the first image; other views are
        // left alone.
        if (ksNativeAd.getMaterialType() == 2) {
            if (ksNativeAd.getImageList() != null) {
                KsImage ksImage = ksNativeAd.getImageList().get(0);
                if (ksImage != null && ksImage.isValid()) {
                    // The resource id defaultImageRes is used as both the placeholder and the error image.
                    ImageManager.with(context).load(ksImage.getImageUrl()).placeholder(defaultImageRes).error(defaultImageRes).into(imageViews.get(0));
                }
            }
        } else if (ksNativeAd.getMaterialType() == 3) {
            if (ksNativeAd.getImageList() != null) {
                // Loads the smaller of the view and image counts, so 3 views with 2 images fill
                // views 0 and 1 and leave view 2 untouched. Null or invalid images skip their
                // view, and other material types load nothing.
                int imageListCount = Math.min(imageViews.size(), ksNativeAd.getImageList().size());
                for (int k = 0; k < imageListCount; k++) {
                    KsImage ksImage = ksNativeAd.getImageList().get(k);
                    if (ksImage != null && ksImage.isValid()) {
                        ImageManager.with(context).load(ksImage.getImageUrl()).placeholder(defaultImageRes).error(defaultImageRes).into(imageViews.get(k));
                    }
                }
            }

        }
    }

    @SuppressWarnings("all")
    @Override
    public void destroy() {
        // Clears ksNativeAd after the base cleanup so later binds and pending SDK callbacks that
        // check it become no-ops. No SDK release call is made here.
        super.destroy();

        if (ksNativeAd != null) {
            ksNativeAd = null;
        }
    }
}
