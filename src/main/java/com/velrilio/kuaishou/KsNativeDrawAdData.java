/*
 * Adapts a Kuaishou KsDrawAd to the mediation layer's express native-draw ad data. The constructor
 * maps the SDK's interaction and material types to mediation codes and registers a listener that
 * forwards SDK click, show and video events to the callNativeAd* callbacks. It also installs the
 * draw view as the express view. render later fetches the view again with the stored context and
 * reports success. If the ad passed in is null, nothing is set up and every method does nothing.
 */
package com.velrilio.kuaishou;

import android.content.Context;
import android.view.View;

import com.kwad.sdk.api.KsDrawAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomNativeAdData;

import java.lang.ref.WeakReference;

public class KsNativeDrawAdData extends WMCustomNativeAdData {

    private static final String TAG = "kuaishou" + "." + KsNativeDrawAdData.class.getSimpleName();

    /**
     * Weak reference to the constructor's context, used by render to rebuild the draw view. It is
     * cleared in destroy.
     */
    private WeakReference<Context> contextRef;
    private KsDrawAd ksDrawAd;

    public KsNativeDrawAdData(Context context, KsDrawAd ksDrawAd) {

        if (ksDrawAd != null) {
            this.ksDrawAd = ksDrawAd;

            this.contextRef = new WeakReference<>(context);

            // 1. ad data 配置
            setIsExpressAd(true);
            // In the mappings below, interaction types 1 and 2 pass through and any other value
            // becomes 0. For material type, 2 becomes 2, 3 becomes 3, 1 or 8 become 4, and
            // anything else becomes 0. For example, material 8 gives pattern 4.
            setIsNativeDrawAd(true);
            // 互动类型
            if (ksDrawAd.getInteractionType() == 1) {
                setInteractionType(1);
            } else if (ksDrawAd.getInteractionType() == 2) {
                setInteractionType(2);
            } else {
                setInteractionType(0);
            }
            // 创意样式
            if (ksDrawAd.getMaterialType() == 2) {
                setAdPatternType(2);
            } else if (ksDrawAd.getMaterialType() == 3) {
                setAdPatternType(3);
            } else if (ksDrawAd.getMaterialType() == 1 || ksDrawAd.getMaterialType() == 8) {
                setAdPatternType(4);
            } else {
                setAdPatternType(0);
            }
            // 2. 添加广告互动回调
            ksDrawAd.setAdInteractionListener(new KsDrawAd.AdInteractionListener() {
                @Override
                public void onAdClicked() {
                    LogFactory.getLogger().i(TAG, () -> "onAdClicked");
                    callNativeAdClick();
                }

                @Override
                public void onAdShow() {
                    LogFactory.getLogger().i(TAG, () -> "onAdShow");
                    callNativeAdShow();
                }

                @Override
                public void onVideoPlayStart() {
                    LogFactory.getLogger().i(TAG, () -> "onVideoPlayStart");
                    callNativeAdVideoStart();
                }

                @Override
                public void onVideoPlayPause() {
                    LogFactory.getLogger().i(TAG, () -> "onVideoPlayPause");
                    callNativeAdVideoPause();
                }

                @Override
                public void onVideoPlayResume() {
                    LogFactory.getLogger().i(TAG, () -> "onVideoPlayResume");
                    callNativeAdVideoResume();
                }

                @Override
                public void onVideoPlayEnd() {
                    LogFactory.getLogger().i(TAG, () -> "onVideoPlayEnd");
                    callNativeAdVideoCompleted();
                }

                @Override
                public void onVideoPlayError() {
                    LogFactory.getLogger().i(TAG, () -> "onVideoPlayError");
                    // The error is reported through the video-error callback, not as a load
                    // failure. The copy keeps the shared template's message untouched.
                    TBError error = TBError.ERROR_ADN_SHOW.copy();
                    error.setMessage(error.getMessage() + "; onVideoPlayError");
                    callNativeAdVideoError(new WMAdapterError(error.getErrorCode(), error.getMessage()));
                }
            });

            // 3. 获取快手广告ExpressAdView

            setExpressAdView(ksDrawAd.getDrawView(context));
        }
    }

    /**
     * The SDK takes a sound-enabled flag, so the value is inverted: mute true turns sound off.
     */
    @Override
    public void setVideoMute(boolean mute) {
        if (ksDrawAd != null) {
            ksDrawAd.setVideoSoundEnable(!mute);
        }
    }

    /**
     * Returns the raw SDK object, which is null after destroy or when the constructor got null.
     */
    @Override
    public Object getOriginNativeAdData() {
        return ksDrawAd;
    }

    @Override
    public void render() {
        // Does nothing after destroy. The context may already be collected, in which case null is
        // passed to getDrawView.
        if (ksDrawAd == null || contextRef == null) return;
        View drawView = ksDrawAd.getDrawView(contextRef.get());

        if (drawView != null) {
            LogFactory.getLogger().i(TAG, () -> "render: drawView is not null, call render success");
            // A null view is still reported as success, with a 0x0 size. Measured sizes are 0 if
            // the view has not been measured yet.
            callNativeAdRenderSuccess(drawView, drawView.getMeasuredWidth(), drawView.getMeasuredHeight());
        } else {
            LogFactory.getLogger().i(TAG, () -> "render: drawView is null, call render success with null view");
            callNativeAdRenderSuccess(null, 0, 0);
        }
    }

    @Override
    public void destroy() {
        // The base class is torn down first, then the SDK ad and context are released so later
        // calls return early.
        super.destroy();

        if (ksDrawAd != null) {
            ksDrawAd = null;
        }
        if (contextRef != null) {
            contextRef.clear();
            contextRef = null;
        }
    }

}
