// Stand-in for the Sigmob SDK's (com.sigmob.windad) splash ad: show puts the plain placeholder into the container;
// a tap on it is a click, "跳过" skips, and after a 5 s countdown the splash closes by itself.
package com.sigmob.windad.Splash;

import android.view.View;
import android.view.ViewGroup;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAdStandIn;
import com.sigmob.windad.WindBaseAd;

public class WindSplashAD extends WindBaseAd {
    public static final long COUNTDOWN_MS = 5000;

    /** What the loaded ad says about itself. */
    public static class MetaData {
        private final String adId;

        MetaData(String adId) { this.adId = adId; }

        public String getAdId() { return adId; }
    }

    private final WindSplashAdRequest splashRequest;
    private final WindSplashADListener listener;
    private View shown;
    private boolean ended;

    public WindSplashAD(WindSplashAdRequest request, WindSplashADListener listener) {
        super(request);
        this.splashRequest = request;
        this.listener = listener;
    }

    public MetaData getWindAdMetaData() {
        return request.getLoadId() == null ? null : new MetaData(request.getLoadId());
    }

    public void show(ViewGroup container) {
        String placement = placementId();
        if (!isReady() || container == null) {
            listener.onSplashAdShowError(new WindAdError(WindAdStandIn.ERROR_NOT_READY, "广告未就绪"), placement);
            return;
        }
        ready = false;
        ended = false;
        // This stub shows a local coloured panel with a "跳过" label instead of the loaded ad
        // creative that the Sigmob SDK renders.
        shown = placeholder(container, "跳过", () -> listener.onSplashAdClick(placement), () -> end(container, true, placement));
        container.addView(shown, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onSplashAdShow(placement);
        container.postDelayed(() -> end(container, false, placement), COUNTDOWN_MS);
    }

    private void end(ViewGroup container, boolean skipped, String placement) {
        if (ended || destroyed) return;
        ended = true;
        if (!splashRequest.disableAutoHideAd) container.removeView(shown);
        if (skipped) listener.onSplashAdSkip(placement);
        else listener.onSplashAdClose(placement);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (shown != null && shown.getParent() instanceof ViewGroup) ((ViewGroup) shown.getParent()).removeView(shown);
        shown = null;
    }

    @Override
    protected void onLoaded(String placementId) { listener.onSplashAdLoadSuccess(placementId); }

    @Override
    protected void onLoadError(WindAdError error, String placementId) { listener.onSplashAdLoadFail(error, placementId); }
}
