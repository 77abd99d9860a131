// Stand-in for the Sigmob SDK's (com.sigmob.windad) init options.
package com.sigmob.windad;

public class WindAdOptions {
    final String appId;
    final String appKey;
    WindCustomController customController;

    public WindAdOptions(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public WindAdOptions setCustomController(WindCustomController controller) {
        this.customController = controller;
        return this;
    }
}
