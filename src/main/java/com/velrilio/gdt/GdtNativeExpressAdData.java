/*
 * Wraps one GDT express ad view as mediation native ad data and turns its render, show, click,
 * close and video events into the base class's notification calls. GdtNativeAdExpress creates one
 * wrapper per loaded view and calls onRenderSuccess, onRenderFail, onShow, onClick and onClose
 * from its own listener. Video events come straight from the view once this object is registered
 * as its media listener.
 */
package com.velrilio.gdt;

import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomNativeAdData;

public class GdtNativeExpressAdData extends WMCustomNativeAdData implements NativeExpressMediaListener {

    private static final String TAG = "gdt.GdtNativeExpressAdData";
    private NativeExpressADView nativeExpressADView;

    public GdtNativeExpressAdData(NativeExpressADView nativeExpressADView) {
        // A null view leaves the wrapper with no view and none of the express settings applied.
        if (null != nativeExpressADView) {
            this.nativeExpressADView = nativeExpressADView;
            setExpressAdView(nativeExpressADView);
            setIsExpressAd(true);
            setIsNativeDrawAd(false);
            setInteractionType(0);
            int adViewType = this.nativeExpressADView.getBoundData().getAdPatternType();
            // map GDT's ad pattern type onto the mediation's pattern type
            switch (adViewType) {
                // Worked mapping: GDT types 1 and 4 become 2, 2 becomes 4, 3 stays 3, and any
                // other value, e.g. 7, becomes 0.
                case 1:
                case 4:
                    setAdPatternType(2);
                    break;
                case 2:
                    setAdPatternType(4);
                    break;
                case 3:
                    setAdPatternType(3);
                    break;
                default:
                    setAdPatternType(0);
                    break;

            }
            // pattern type 2 is a video ad
            if (this.nativeExpressADView.getBoundData().getAdPatternType() == 2) {
                // Registering here is the only way the video callbacks below receive events.
                nativeExpressADView.setMediaListener(this);
            }
        }
    }

    @Override
    public Object getOriginNativeAdData() {
        return nativeExpressADView;
    }

    @Override
    public void render() {
        if (null != nativeExpressADView) {
            nativeExpressADView.render();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (null != nativeExpressADView) {
            // Detaches the confirm listener, destroys the view and drops the reference, so a
            // second destroy skips this block and render becomes a no-op.
            nativeExpressADView.setDownloadConfirmListener(null);
            nativeExpressADView.destroy();
            nativeExpressADView = null;
        }
    }

    public void onRenderSuccess() {
        if (null != nativeExpressADView) {
            // Reports the view's measured size; after destroy it reports a null view of 0 by 0.
            callNativeAdRenderSuccess(nativeExpressADView, nativeExpressADView.getMeasuredWidth(), nativeExpressADView.getMeasuredHeight());
        } else {
            callNativeAdRenderSuccess(null, 0, 0);
        }
    }

    public void onRenderFail() {
        // A render failure is reported as a show error built from ERROR_ADN_SHOW.
        TBError error = TBError.ERROR_ADN_SHOW.copy();
        error.setMessage(error.getMessage() + "; onRenderFail");
        callNativeAdShowError(new WMAdapterError(error.getErrorCode(), error.getMessage()));
    }

    public void onShow() {
        callNativeAdShow();
    }

    public void onClick() {
        callNativeAdClick();
    }

    public void onClose() {
        // A close is reported as a dislike selection with index 0, the label "gdt" and the flag
        // true.
        callNativeAdDislikeSelect(0, "gdt", true);
    }

    @Override
    public void onVideoInit(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onVideoLoading(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onVideoReady(NativeExpressADView nativeExpressADView, long duration) {

    }

    @Override
    public void onVideoStart(NativeExpressADView nativeExpressADView) {
        callNativeAdVideoStart();
    }

    @Override
    public void onVideoPause(NativeExpressADView nativeExpressADView) {
        callNativeAdVideoPause();

    }

    @Override
    public void onVideoComplete(NativeExpressADView nativeExpressADView) {
        callNativeAdVideoCompleted();

    }

    @Override
    public void onVideoError(NativeExpressADView nativeExpressADView, AdError error) {
        TBError tbError = TBError.ERROR_ADN_SHOW.copy();
        // With an error the message gains its code and text, e.g. "; onVideoError: 5002; msg"; a
        // null error adds only "; onVideoError".
        tbError.setMessage(tbError.getMessage() + (error == null ? "; onVideoError" : String.format("; onVideoError: %d; %s", error.getErrorCode(), error.getErrorMsg())));
        callNativeAdVideoError(new WMAdapterError(tbError.getErrorCode(), tbError.getMessage()));
    }

    @Override
    public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onVideoPageClose(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onVideoCached(NativeExpressADView nativeExpressADView) {
        // Caching the video is reported to the base class as the video having loaded.
        callNativeAdVideoLoad();
    }
}
