package com.velrilio.sdk.models;

/** A loser of the recommendation step, held by {@link WMBidResult#loseRecommendResult}. */
public class WMRecommendLoser {
}
