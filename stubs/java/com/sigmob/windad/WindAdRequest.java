// Stand-in for the Sigmob SDK's (com.sigmob.windad) common part of the ad requests.
package com.sigmob.windad;

import java.util.Map;

public class WindAdRequest {
    final String placementId;
    final String userId;
    final Map<String, Object> options;
    Map<String, Object> extOptions;
    String loadId;

    public WindAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
        this.userId = userId;
        this.options = options;
    }

    public void setExtOptions(Map<String, Object> extOptions) { this.extOptions = extOptions; }

    /** The id of the last load made with this request; null before the first load. */
    public String getLoadId() { return loadId; }
}
