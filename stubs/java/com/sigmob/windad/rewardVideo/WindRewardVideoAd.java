// Stand-in for the Sigmob SDK's (com.sigmob.windad) reward video: show puts the plain placeholder over the activity
// in front; the "video" plays for PLAY_MS, then ends and rewards; a tap is a click, "关闭" closes it (no reward if
// closed before the end).
package com.sigmob.windad.rewardVideo;

import android.view.View;
import android.view.ViewGroup;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAdStandIn;
import com.sigmob.windad.WindBaseAd;

import java.util.HashMap;

public class WindRewardVideoAd extends WindBaseAd {
    public static final long PLAY_MS = 3000;

    private WindRewardVideoAdListener listener;
    private View shown;
    private boolean ended;

    public WindRewardVideoAd(WindRewardAdRequest request) {
        super(request);
    }

    public void setWindRewardVideoAdListener(WindRewardVideoAdListener listener) { this.listener = listener; }

    public void show(HashMap<String, String> options) {
        String placement = placementId();
        ViewGroup container = fullScreenContainer();
        if (!isReady() || container == null) {
            listener.onRewardAdPlayError(new WindAdError(WindAdStandIn.ERROR_NOT_READY, "广告未就绪"), placement);
            return;
        }
        ready = false;
        ended = false;
        shown = placeholder(container, "关闭", () -> listener.onRewardAdClicked(placement), () -> {
            if (shown == null) return;
            container.removeView(shown);
            shown = null;
            listener.onRewardAdClosed(placement);
        });
        container.addView(shown, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onRewardAdPlayStart(placement);
        View playing = shown;
        // No video plays in this stub. After PLAY_MS (3000 ms), unless the panel was closed first,
        // it reports the play end and always grants the reward, whereas the Sigmob SDK plays the
        // loaded video.
        container.postDelayed(() -> {
            if (shown != playing || ended) return;
            ended = true;
            listener.onRewardAdPlayEnd(placement);
            HashMap<String, String> info = new HashMap<>();
            info.put("placementId", placement);
            listener.onRewardAdRewarded(new WindRewardInfo(true, info), placement);
        }, PLAY_MS);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (shown != null && shown.getParent() instanceof ViewGroup) ((ViewGroup) shown.getParent()).removeView(shown);
        shown = null;
    }

    @Override
    protected void onLoaded(String placementId) {
        listener.onRewardAdPreLoadSuccess(placementId);
        listener.onRewardAdLoadSuccess(placementId);
    }

    @Override
    protected void onLoadError(WindAdError error, String placementId) { listener.onRewardAdLoadError(error, placementId); }
}
