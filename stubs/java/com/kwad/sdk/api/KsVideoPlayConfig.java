// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): the full-screen video play settings.
package com.kwad.sdk.api;

public class KsVideoPlayConfig {
    final boolean showLandscape;
    final boolean soundEnable;

    KsVideoPlayConfig(Builder builder) {
        this.showLandscape = builder.showLandscape;
        this.soundEnable = builder.soundEnable;
    }

    public static class Builder {
        boolean showLandscape;
        boolean soundEnable = true;

        public Builder showLandscape(boolean landscape) {
            showLandscape = landscape;
            return this;
        }

        public Builder videoSoundEnable(boolean enable) {
            soundEnable = enable;
            return this;
        }

        public KsVideoPlayConfig build() {
            return new KsVideoPlayConfig(this);
        }
    }
}
