// Stand-in for the mediation core's (com.velrilio.sdk) description of one ad source in a load.
package com.velrilio.sdk.models;

public class AdInfo {
    private final int networkId;
    private final String networkPlacementId;
    private final String loadId;
    private final String offerId;
    private final String eCPM;

    public AdInfo(int networkId, String networkPlacementId, String loadId, String offerId, String eCPM) {
        this.networkId = networkId;
        this.networkPlacementId = networkPlacementId;
        this.loadId = loadId;
        this.offerId = offerId;
        this.eCPM = eCPM;
    }

    public int getNetworkId() { return networkId; }
    public String getNetworkPlacementId() { return networkPlacementId; }
    public String getLoadId() { return loadId; }
    public String getOfferId() { return offerId; }
    public String geteCPM() { return eCPM; }
}
