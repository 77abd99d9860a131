// Stand-in for the GDT SDK's rewarded video ad `com.qq.e.ads.rewardvideo.RewardVideoAD`, written from
// the calls in com.velrilio.gdt.RewardAdAdapter. loadAD() answers on the main thread (loaded, or no
// ad while GDTAdSdk.noFill is set); showAD() covers the activity with the placeholder and reports
// the exposure; a tap on it is a click; its "关闭" button ends the video, grants the reward (with a
// transaction id) and closes the ad.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.qq.e.ads.LiteAbstractAD;
import com.qq.e.comm.managers.GDTAdSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RewardVideoAD extends LiteAbstractAD {
    private final RewardVideoADListener listener;
    private final boolean volumeOn;
    private ServerSideVerificationOptions verificationOptions;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this(context, posId, listener, volumeOn, null);
    }

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn, String token) {
        super(context, posId, token);
        this.listener = listener;
        this.volumeOn = volumeOn;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        verificationOptions = options;
    }

    public void loadAD() {
        final boolean fill = !GDTAdSdk.noFill;
        GDTAdSdk.post(() -> {
            if (!fill) {
                listener.onError(GDTAdSdk.noFillError());
                return;
            }
            markLoaded();
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public boolean hasShown() {
        return shown;
    }

    public void showAD(Activity activity) {
        if (shown) {
            return;
        }
        shown = true;
        final View[] view = new View[1];
        // Closing always grants the reward, however little was shown; the SDK grants it only after
        // enough of the video plays.
        view[0] = GDTAdSdk.placeholder(activity, "关闭", v -> listener.onADClick(), v -> {
            GDTAdSdk.removeFromParent(view[0]);
            listener.onVideoComplete();
            Map<String, Object> reward = new HashMap<>();
            reward.put("transId", UUID.randomUUID().toString());
            listener.onReward(reward);
            listener.onADClose();
        });
        GDTAdSdk.showFullScreen(activity, view[0]);
        GDTAdSdk.post(() -> {
            listener.onADShow();
            listener.onADExpose();
        });
    }
}
