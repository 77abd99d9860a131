// Part of the CSJ SDK stand-in, no CSJ type of its own: what every stand-in CSJ ad object shares,
// written from the calls in com.velrilio.csj — the request it answers, its media extra info
// ("request_id", and "price" when a test set one) and the bidding reports it records in TTAdSdk.events.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

abstract class StandInAd {
    final Context context;
    final AdSlot slot;
    private final Map<String, Object> mediaExtraInfo = new HashMap<>();
    volatile boolean destroyed;
    boolean impressed;

    StandInAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
        mediaExtraInfo.put("request_id", UUID.randomUUID().toString());
        String price = TTAdSdk.price;
        if (price != null) {
            mediaExtraInfo.put("price", price);
        }
    }

    public Map<String, Object> getMediaExtraInfo() {
        return mediaExtraInfo;
    }

    public void win(Double auctionPrice) {
        TTAdSdk.events.add("win:" + slot.codeId + ":" + auctionPrice);
    }

    public void loss(Double winnerPrice, String lossReason, String winBidder) {
        TTAdSdk.events.add("loss:" + slot.codeId + ":" + winnerPrice + ":" + lossReason + ":" + winBidder);
    }

    void recordPrice(Double price) {
        TTAdSdk.events.add("price:" + slot.codeId + ":" + price);
    }
}
