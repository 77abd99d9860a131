// Stand-in for the Sigmob SDK's (com.sigmob.windad) interstitial ad: show puts the plain placeholder over the
// activity in front; a tap on it is a click, "关闭" closes it.
package com.sigmob.windad.newInterstitial;

import android.view.View;
import android.view.ViewGroup;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAdStandIn;
import com.sigmob.windad.WindBaseAd;

import java.util.HashMap;

public class WindNewInterstitialAd extends WindBaseAd {
    private WindNewInterstitialAdListener listener;
    private View shown;

    public WindNewInterstitialAd(WindNewInterstitialAdRequest request) {
        super(request);
    }

    public void setWindNewInterstitialAdListener(WindNewInterstitialAdListener listener) { this.listener = listener; }

    public void show(HashMap<String, String> options) {
        String placement = placementId();
        ViewGroup container = fullScreenContainer();
        if (!isReady() || container == null) {
            listener.onInterstitialAdShowError(new WindAdError(WindAdStandIn.ERROR_NOT_READY, "广告未就绪"), placement);
            return;
        }
        ready = false;
        // This stub covers the activity in front with a local coloured panel and a "关闭" label, in
        // place of the loaded ad that the Sigmob SDK displays.
        shown = placeholder(container, "关闭", () -> listener.onInterstitialAdClicked(placement), () -> {
            if (shown == null) return;
            container.removeView(shown);
            shown = null;
            listener.onInterstitialAdClosed(placement);
        });
        container.addView(shown, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onInterstitialAdShow(placement);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (shown != null && shown.getParent() instanceof ViewGroup) ((ViewGroup) shown.getParent()).removeView(shown);
        shown = null;
    }

    @Override
    protected void onLoaded(String placementId) {
        listener.onInterstitialAdPreLoadSuccess(placementId);
        listener.onInterstitialAdLoadSuccess(placementId);
    }

    @Override
    protected void onLoadError(WindAdError error, String placementId) { listener.onInterstitialAdLoadError(error, placementId); }
}
