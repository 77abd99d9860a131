// Stand-in for the mediation core's (com.velrilio.sdk) record of a placement's last auction.
package com.velrilio.sdk.models;

public class BidInfo {
    private final String winner;
    private final String eCpm;
    private final String bidType;
    private final String exposureStatus;
    private final String clickStatus;
    private final String failReason;
    private final String secondPrice;
    private final String bidTime;
    private final String requestId;

    public BidInfo(String winner, String eCpm, String bidType, String exposureStatus, String clickStatus,
                   String failReason, String secondPrice, String bidTime, String requestId) {
        this.winner = winner;
        this.eCpm = eCpm;
        this.bidType = bidType;
        this.exposureStatus = exposureStatus;
        this.clickStatus = clickStatus;
        this.failReason = failReason;
        this.secondPrice = secondPrice;
        this.bidTime = bidTime;
        this.requestId = requestId;
    }

    public String getWinner() { return winner; }
    public String getECpm() { return eCpm; }
    public String getBidType() { return bidType; }
    public String getExposureStatus() { return exposureStatus; }
    public String getClickStatus() { return clickStatus; }
    public String getFailReason() { return failReason; }
    public String getSecondPrice() { return secondPrice; }
    public String getBidTime() { return bidTime; }
    public String getRequestId() { return requestId; }
}
