/*
 * Wraps one TTNativeExpressAd as mediation native ad data. The constructor keeps the SDK ad and
 * takes its express view. It translates the ad's interaction type and image mode into the
 * adapter's codes and registers listeners. Those listeners turn SDK show, click, render, download
 * and, for draw ads, video events into the parent's callNativeAd callbacks. The SDK renders the ad
 * itself, so render() only starts rendering, and the result arrives through the listener set up in
 * the constructor. bindDislikeDialog adds dislike callbacks, and destroy releases the SDK ad and
 * drops the reference, after which getOriginNativeAdData returns null.
 */
package com.velrilio.csj;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomNativeAdData;

import java.util.List;

public class CsjNativeExpressAdData extends WMCustomNativeAdData {
    /**
     * Null when the constructor got null or after destroy; every method that calls into it checks
     * for null first.
     */
    private TTNativeExpressAd ttNativeExpressAd;
    /**
     * Kept from the constructor; it is also passed to setIsNativeDrawAd and decides whether video
     * events are forwarded.
     */
    private boolean isDraw;

    public CsjNativeExpressAdData(TTNativeExpressAd ad) {
        this(ad, false);
    }

    /**
     * With a null ad only the draw flag field is set: no view, types or listeners.
     */
    public CsjNativeExpressAdData(TTNativeExpressAd ad, boolean isDraw) {
        this.isDraw = isDraw;
        if (ad != null) {
            this.ttNativeExpressAd = ad;
            this.setExpressAdView(ttNativeExpressAd.getExpressAdView());
            // map the SDK's interaction type onto the WindMill interaction type
            switch (this.ttNativeExpressAd.getInteractionType()) {
                case 2:
                case 3:
                case 5:
                    this.setInteractionType(2);
                    break;
                case 4:
                    this.setInteractionType(1);
                    break;
                default:
                    this.setInteractionType(0);
                    break;
            }

            // map the SDK's image mode onto the WindMill ad pattern type
            switch (this.ttNativeExpressAd.getImageMode()) {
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

            this.setIsExpressAd(true);
            this.setIsNativeDrawAd(isDraw);
            // The listeners are attached here, so they are in place before any render() call on
            // this object.
            this.setAdInteraction();

            // Draw ads allow video playback to be interrupted and forward video load, error,
            // start, pause, resume and completion. Progress updates and retry clicks are ignored.
            if (isDraw){
                this.ttNativeExpressAd.setCanInterruptVideoPlay(true);
                this.ttNativeExpressAd.setVideoAdListener(new TTNativeExpressAd.ExpressVideoAdListener() {
                    @Override
                    public void onVideoLoad() {
                        callNativeAdVideoLoad();
                    }

                    @Override
                    public void onVideoError(int errorCode, int extraCode) {
                        // The SDK error and extra codes are appended to the copied show error's
                        // message; only the base error code goes into the adapter error.
                        TBError error = TBError.ERROR_ADN_SHOW.copy();
                        error.setMessage(error.getMessage() + String.format("; onVideoError: %d; %d", errorCode, extraCode));
                        callNativeAdVideoError(new WMAdapterError(error.getErrorCode(), error.getMessage()));
                    }

                    @Override
                    public void onVideoAdStartPlay() {
                        callNativeAdVideoStart();
                    }

                    @Override
                    public void onVideoAdPaused() {
                        callNativeAdVideoPause();
                    }

                    @Override
                    public void onVideoAdContinuePlay() {
                        callNativeAdVideoResume();
                    }

                    @Override
                    public void onProgressUpdate(long current, long duration) {

                    }

                    @Override
                    public void onVideoAdComplete() {
                        callNativeAdVideoCompleted();
                    }

                    @Override
                    public void onClickRetry() {
                    }
                });
            }
        }
    }

    @Override
    public Object getOriginNativeAdData() {
        // Returns the SDK ad, which the loader casts back to TTNativeExpressAd for win, loss and
        // extra info.
        return ttNativeExpressAd;
    }

    /**
     * Clicks and shows go straight to the parent callbacks. A render success carries the view and
     * its size, and a failure carries the SDK code and message.
     */
    private void setAdInteraction() {
        if (ttNativeExpressAd != null) {
            ttNativeExpressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    callNativeAdClick();
                }

                @Override
                public void onAdShow(View view, int type) {
                    callNativeAdShow();
                }

                @Override
                public void onRenderFail(View view, String message, int code) {
                    // The code and message are appended to the show error text, and the message
                    // also goes through AdapterProxy.getReason.
                    TBError error = TBError.ERROR_ADN_SHOW.copy();
                    error.setMessage(error.getMessage() + String.format("; onRenderFail: %d; %s",code, message));
                    callNativeAdShowError(new WMAdapterError(error.getErrorCode(), AdapterProxy.getReason(message), error.getMessage()));
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    callNativeAdRenderSuccess(view, width, height);
                }
            });

            // download ads also report the APK download progress
            if (ttNativeExpressAd.getInteractionType() == 4) {
                // Each download stage maps to one callNativeAdAPKDownload callback with the same
                // arguments.
                ttNativeExpressAd.setDownloadListener(new TTAppDownloadListener() {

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
    }

    @Override
    public void bindDislikeDialog(Activity activity) {
        // With no activity, or after destroy, no callback is set, so dislike events are not
        // reported.
        if (ttNativeExpressAd != null && activity != null) {
            // Shown, selected and cancelled events go to the matching dislike callbacks. The
            // selected index, option text and refuse flag are passed through.
            ttNativeExpressAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onShow() {
                    callNativeAdDislikeShow();
                }

                @Override
                public void onSelected(int index, String option, boolean isRefuse) {
                    callNativeAdDislikeSelect(index, option, isRefuse);
                }

                @Override
                public void onCancel() {
                    callNativeAdDislikeDismiss();
                }
            });
        }
    }

    @Override
    public void bindViewForInteraction(Context context, View container, List<View> clickableViews, List<View> creativeViews, View closeView) {
        // express ads are rendered by the SDK, so there are no views to bind
    }

    @Override
    public void render() {
        // Does nothing after destroy; otherwise the outcome arrives later through onRenderSuccess
        // or onRenderFail.
        if (null != ttNativeExpressAd) {
            ttNativeExpressAd.render();
        }
    }

    @Override
    public void destroy() {
        // The parent is cleaned up first, then the SDK ad. Clearing the field makes a second call
        // skip the SDK destroy, and render and getOriginNativeAdData then see no ad.
        super.destroy();
        if (ttNativeExpressAd != null) {
            ttNativeExpressAd.destroy();
            ttNativeExpressAd = null;
        }
    }
}
