package com.velrilio.sdk.models;

/** The winner of the recommendation step, held by {@link WMBidResult#winnerRecommendResult}. */
public class WMRecommendWinner {
}
