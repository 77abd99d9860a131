// Stand-in for the mediation core's (com.velrilio.sdk) ad configuration: carries the host app's privacy controller.
package com.velrilio.sdk;

public class WMAdConfig {
    private final WMCustomController customController;

    public WMAdConfig(WMCustomController customController) {
        this.customController = customController;
    }

    public WMCustomController getCustomController() {
        return customController;
    }
}
