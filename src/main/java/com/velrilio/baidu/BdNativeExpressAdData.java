/*
 * Wraps a Baidu ExpressResponse as mediation native ad data. The constructor copies its express
 * view, maps its style and action types onto pattern and interaction types, and installs
 * listeners. Those listeners turn SDK clicks, exposures and render results into the base class's
 * callNativeAd notifications. bindDislikeDialog adds dislike and close listeners once an activity
 * is supplied, render asks the SDK to draw, and destroy releases the response. With a null or
 * destroyed response, these methods do nothing and getOriginNativeAdData returns null.
 */
package com.velrilio.baidu;

import android.app.Activity;
import android.view.View;

import com.baidu.mobads.sdk.api.ExpressResponse;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomNativeAdData;

public class BdNativeExpressAdData extends WMCustomNativeAdData {


    private static final String TAG = "baidu.BdNativeExpressAdData";

    /**
     * Null when constructed with null or after destroy. Every method checks it before use.
     */
    private ExpressResponse expressResponse;

    @Override
    public Object getOriginNativeAdData() {
        return expressResponse;
    }

    public BdNativeExpressAdData(ExpressResponse expressResponse) {
        if (expressResponse != null) {
            this.expressResponse = expressResponse;

            setExpressAdView(expressResponse.getExpressAdView());
            setIsExpressAd(true);
            setIsNativeDrawAd(false);
            // Style type 41 maps to pattern type 4; every other style maps to 0.
            if (expressResponse.getStyleType() == 41) {
                setAdPatternType(4);
            } else {
                setAdPatternType(0);
            }

            // Action types 1 and 3 both map to interaction type 2, type 2 maps to 1, and any other
            // type maps to 0.
            if (expressResponse.getAdActionType() == 1
                    || expressResponse.getAdActionType() == 3) {
                setInteractionType(2);
            } else if (expressResponse.getAdActionType() == 2) {
                setInteractionType(1);
            } else {
                setInteractionType(0);
            }

            expressResponse.setInteractionListener(new ExpressResponse.ExpressInteractionListener() {
                @Override
                public void onAdClick() {
                    LogFactory.getLogger().i(TAG, () -> "onAdClick");
                    callNativeAdClick();
                }

                @Override
                public void onAdExposed() {
                    LogFactory.getLogger().i(TAG, () -> "onAdExposed");
                    callNativeAdShow();
                }

                @Override
                public void onAdUnionClick() {
                    // Union clicks are only logged and do not call callNativeAdClick.
                    LogFactory.getLogger().i(TAG, () -> "onAdUnionClick");
                }

                @Override
                public void onAdRenderFail(View view, String reason, int code) {
                    LogFactory.getLogger().i(TAG, () -> "onAdRenderFail");
                    TBError error = TBError.ERROR_ADN_SHOW.copy();
                    // The SDK code and reason are appended to the copied error's message. For
                    // example, code 5 with reason "x" adds "; onAdRenderFail: 5; x".
                    error.setMessage(error.getMessage() + String.format("; onAdRenderFail: %d; %s", code, reason));
                    callNativeAdShowError(new WMAdapterError(error.getErrorCode(), error.getMessage()));
                }

                @Override
                public void onAdRenderSuccess(View view, float width, float height) {
                    LogFactory.getLogger().i(TAG, () -> "onAdRenderSuccess");
                    // The rendered view and its reported width and height go to the base class as
                    // the render result.
                    callNativeAdRenderSuccess(view, width, height);
                }
            });

            // Download-window, privacy, function and permission events are only logged.
            expressResponse.setAdPrivacyListener(new ExpressResponse.ExpressAdDownloadWindowListener() {
                @Override
                public void adDownloadWindowShow() {
                    LogFactory.getLogger().i(TAG, () -> "adDownloadWindowShow");
                }

                @Override
                public void adDownloadWindowClose() {
                    LogFactory.getLogger().i(TAG, () -> "adDownloadWindowClose");
                }

                @Override
                public void onADPrivacyClick() {
                    LogFactory.getLogger().i(TAG, () -> "onADPrivacyClick");
                }

                @Override
                public void onADFunctionClick() {
                    LogFactory.getLogger().i(TAG, () -> "onADFunctionClick");
                }

                @Override
                public void onADPermissionShow() {
                    LogFactory.getLogger().i(TAG, () -> "onADPermissionShow");
                }

                @Override
                public void onADPermissionClose() {
                    LogFactory.getLogger().i(TAG, () -> "onADPermissionClose");
                }
            });
        }

    }


    @Override
    public void bindDislikeDialog(Activity activity) {
        if (expressResponse != null) {
            // Does nothing for a null or destroyed response. Choosing a dislike item and closing
            // the ad both report a dislike selection with index 0 and a true flag.
            expressResponse.bindInteractionActivity(activity);
            // 设置信息流dislike监听器
            expressResponse.setAdDislikeListener(new ExpressResponse.ExpressDislikeListener() {
                @Override
                public void onDislikeWindowShow() {
                    callNativeAdDislikeShow();
                }

                @Override
                public void onDislikeWindowClose() {
                    callNativeAdDislikeDismiss();
                }

                @Override
                public void onDislikeItemClick(String reason) {
                    callNativeAdDislikeSelect(0, reason, true);
                }
            });

            expressResponse.setAdCloseListener(new ExpressResponse.ExpressCloseListener() {
                @Override
                public void onAdClose(ExpressResponse expressResponse) {
                    // The close callback gives no reason, so a fixed "baidu" reason is reported.
                    callNativeAdDislikeSelect(0, "baidu", true);
                }
            });
        }


    }

    @Override
    public void render() {
        if (expressResponse != null) {
            // Render success or failure arrives through the interaction listener set in the
            // constructor.
            expressResponse.render();
        }
    }

    @Override
    public void destroy() {
        // Base cleanup runs first. The response is then destroyed and nulled, so later render or
        // bind calls are skipped.
        super.destroy();
        if (expressResponse != null) {
            expressResponse.destroy();
            expressResponse = null;
        }
    }
}
