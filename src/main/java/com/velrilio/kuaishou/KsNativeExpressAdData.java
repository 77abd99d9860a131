/*
 * Adapts a Kuaishou KsFeedAd to the mediation layer's express (non-draw) native ad data. The
 * constructor installs the SDK feed view as the express view and maps interaction and material
 * types the same way as the draw variant. It also registers a listener that forwards click, show
 * and dislike events to mediation callbacks. render asks the SDK to render and reports the result
 * asynchronously, as render success or as a show error. destroy drops the SDK ad so later calls do
 * nothing.
 */
package com.velrilio.kuaishou;

import android.content.Context;
import android.view.View;

import com.kwad.sdk.api.KsFeedAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomNativeAdData;

import java.lang.ref.WeakReference;

public class KsNativeExpressAdData extends WMCustomNativeAdData {

    private static final String TAG = "kuaishou" + "." + KsNativeExpressAdData.class.getSimpleName();

    /**
     * Held weakly so this object does not keep the caller's context alive. It is released in
     * destroy.
     */
    private WeakReference<Context> contextRef;
    private KsFeedAd ksFeedAd;

    public KsNativeExpressAdData(Context context, KsFeedAd ksFeedAd) {

        if (ksFeedAd != null) {
            this.ksFeedAd = ksFeedAd;

            this.contextRef = new WeakReference<>(context);

            // 1. ad data 配置
            // 获取快手广告ExpressAdView
            setExpressAdView(ksFeedAd.getFeedView(context));
            setIsExpressAd(true);
            setIsNativeDrawAd(false);

            // 互动类型
            if (ksFeedAd.getInteractionType() == 1) {
                // Interaction types 1 and 2 pass through unchanged; any other value becomes 0.
                setInteractionType(1);
            } else if (ksFeedAd.getInteractionType() == 2) {
                setInteractionType(2);
            } else {
                setInteractionType(0);
            }
            // 创意样式
            if (ksFeedAd.getMaterialType() == 2) {
                // Material type 2 becomes 2 and 3 becomes 3. Types 1 or 8 become 4, and anything
                // else becomes 0. For example, material 1 gives pattern 4.
                setAdPatternType(2);
            } else if (ksFeedAd.getMaterialType() == 3) {
                setAdPatternType(3);
            } else if (ksFeedAd.getMaterialType() == 1 || ksFeedAd.getMaterialType() == 8) {
                setAdPatternType(4);
            } else {
                setAdPatternType(0);
            }
            // 2. 添加广告互动回调
            ksFeedAd.setAdInteractionListener(new KsFeedAd.AdInteractionListener() {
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
                public void onDislikeClicked() {
                    LogFactory.getLogger().i(TAG, () -> "onDislikeClicked");
                    // The dislike is forwarded with a fixed index of 0 and the source label
                    // "kuaishou".
                    callNativeAdDislikeSelect(0, "kuaishou", true);
                }

                // Only logs; no mediation callback is raised for the download tips dialog.
                @Override
                public void onDownloadTipsDialogShow() {
                    LogFactory.getLogger().i(TAG, () -> "onDownloadTipsDialogShow");
                    LogFactory.getLogger().i(TAG, () -> "onAdShow");
                }

                @Override
                public void onDownloadTipsDialogDismiss() {
                    LogFactory.getLogger().i(TAG, () -> "onDownloadTipsDialogDismiss");
                }
            });
        }
    }

    @Override
    public Object getOriginNativeAdData() {
        return ksFeedAd;
    }

    @Override
    public void render() {

        if (ksFeedAd != null) {
            // The outcome arrives later through this listener. Nothing is reported if the ad was
            // never set or has been destroyed.
            ksFeedAd.render(new KsFeedAd.AdRenderListener() {
                @Override
                public void onAdRenderSuccess(View view) {
                    if (view != null) {
                        // Measured sizes are 0 if the view has not been laid out yet. A null view
                        // is still reported as success with a 0x0 size.
                        callNativeAdRenderSuccess(view, view.getMeasuredWidth(), view.getMeasuredHeight());
                    } else {
                        callNativeAdRenderSuccess(null, 0, 0);
                    }
                }

                @Override
                public void onAdRenderFailed(int code, String message) {
                    TBError error = TBError.ERROR_ADN_SHOW.copy();
                    // Render failure is reported as a show error. For example, code 5 with message
                    // "x" appends "; onAdRenderFailed: 5; x" to a copy of the template message.
                    error.setMessage(error.getMessage() + String.format("; onAdRenderFailed: %d; %s", code, message));
                    callNativeAdShowError(new WMAdapterError(error.getErrorCode(), error.getMessage()));
                }
            });
        }
    }

    @Override
    public void destroy() {
        // The base class is torn down before the SDK ad and context references are dropped.
        super.destroy();

        if (ksFeedAd != null) {
            ksFeedAd = null;
        }
        if (contextRef != null) {
            contextRef.clear();
            contextRef = null;
        }
    }

}
