// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api.model): extra native-ad request options.
package com.kwad.sdk.api.model;

public class NativeAdExtraData {
    public boolean enableShake;

    public NativeAdExtraData setEnableShake(boolean enable) {
        enableShake = enable;
        return this;
    }
}
