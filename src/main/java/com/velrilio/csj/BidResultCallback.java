package com.velrilio.csj;

/**
 * Receives the outcome of a bid from {@link AdapterProxy#notifyBiddingResult}; each adapter forwards it to its CSJ
 * ad object.
 */
public interface BidResultCallback {

    void win(Double winPrice);

    /**
     * A loss also carries the reason and the bidder that won.
     */
    void loss(Double winPrice, String lossReason, String winBidder);
}
