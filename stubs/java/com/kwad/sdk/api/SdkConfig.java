// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): the init settings; setStartCallback is looked up by reflection in kuaishou.AdapterProxy.
package com.kwad.sdk.api;

public class SdkConfig {
    final String appId;
    final String appKey;
    final String appName;
    final boolean showNotification;
    final boolean debug;
    final KsCustomController customController;
    final KsInitCallback startCallback;

    SdkConfig(Builder b) {
        appId = b.appId;
        appKey = b.appKey;
        appName = b.appName;
        showNotification = b.showNotification;
        debug = b.debug;
        customController = b.customController;
        startCallback = b.startCallback;
    }

    public static class Builder {
        String appId;
        String appKey;
        String appName;
        boolean showNotification;
        boolean debug;
        KsCustomController customController;
        KsInitCallback startCallback;

        public Builder appId(String id) {
            appId = id;
            return this;
        }

        public Builder appKey(String key) {
            appKey = key;
            return this;
        }

        public Builder appName(String name) {
            appName = name;
            return this;
        }

        public Builder showNotification(boolean show) {
            showNotification = show;
            return this;
        }

        public Builder debug(boolean on) {
            debug = on;
            return this;
        }

        public Builder customController(KsCustomController controller) {
            customController = controller;
            return this;
        }

        public Builder setStartCallback(KsInitCallback callback) {
            startCallback = callback;
            return this;
        }

        public SdkConfig build() {
            return new SdkConfig(this);
        }
    }
}
