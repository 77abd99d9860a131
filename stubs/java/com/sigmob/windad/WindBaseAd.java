// Stand-in for the Sigmob SDK's (com.sigmob.windad) common part of the ad objects: loading (with the stand-in's
// no-fill switch and price), readiness, bidding notices and the options of the loaded ad.
package com.sigmob.windad;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class WindBaseAd {
    protected final WindAdRequest request;
    private int bidFloor;
    private String currency;
    private String ecpm;
    protected boolean ready;
    protected boolean destroyed;

    protected WindBaseAd(WindAdRequest request) {
        this.request = request;
    }

    public void loadAd() { loadAd(null); }

    /** hbResponse is the server bid response; a plain load passes none. */
    public void loadAd(String hbResponse) {
        // In this stub hbResponse is ignored and no server is asked. After loadDelayMs, the result
        // comes only from the started flag, the placement id and WindAdStandIn's noFill and ecpm
        // switches, whereas the Sigmob SDK fetches the ad over the network.
        ready = false;
        request.loadId = UUID.randomUUID().toString();
        String price = WindAdStandIn.ecpm;
        WindAdStandIn.MAIN.postDelayed(() -> {
            if (destroyed) return;
            String placement = request.placementId;
            if (!WindAds.sharedAds().isStarted()) {
                onLoadError(new WindAdError(WindAdStandIn.ERROR_NOT_READY, "SDK 未初始化"), placement);
            } else if (TextUtils.isEmpty(placement)) {
                onLoadError(new WindAdError(WindAdStandIn.ERROR_NOT_READY, "placementId 为空"), placement);
            } else if (WindAdStandIn.noFill || parse(price) < bidFloor) {
                onLoadError(new WindAdError(WindAdStandIn.ERROR_NO_FILL, "无广告填充"), placement);
            } else {
                ecpm = price;
                ready = true;
                onLoaded(placement);
            }
        }, WindAdStandIn.loadDelayMs);
    }

    public void setBidFloor(int floor) { bidFloor = floor; }

    public void setCurrency(String currency) { this.currency = currency; }

    public boolean isReady() { return ready && !destroyed; }

    public String getEcpm() { return ecpm; }

    public Map<String, Object> getSaasOptions() {
        Map<String, Object> options = new HashMap<>();
        options.put("request_id", request.loadId);
        if (currency != null) options.put("currency", currency);
        return options;
    }

    /**
     * Win and loss notices are only logged and added to WindAdStandIn.biddingNotices in this stub,
     * while the Sigmob SDK reports them to its server.
     */
    public void sendWinNotificationWithInfo(Map<String, Object> info) { notice("win", info); }

    public void sendLossNotificationWithInfo(Map<String, Object> info) { notice("loss", info); }

    public void destroy() {
        destroyed = true;
        ready = false;
    }

    private void notice(String kind, Map<String, Object> info) {
        String line = kind + " " + request.placementId + " " + info;
        Log.i("WindAds", line);
        WindAdStandIn.biddingNotices.add(line);
    }

    private static double parse(String price) {
        try {
            return Double.parseDouble(price);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    protected String placementId() { return request.placementId; }

    protected static View placeholder(ViewGroup parent, String closeLabel, Runnable onClick, Runnable onClose) {
        return WindAdStandIn.placeholder(parent.getContext(), closeLabel, onClick, onClose);
    }

    /** The activity in front, where full-screen ads are shown; null if none. */
    protected static ViewGroup fullScreenContainer() { return WindAdStandIn.fullScreenContainer(); }

    protected abstract void onLoaded(String placementId);

    protected abstract void onLoadError(WindAdError error, String placementId);
}
