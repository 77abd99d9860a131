// Stand-in for the mediation core's (com.velrilio.sdk) native ad model; only its CustomizeVideo is used.
package com.velrilio.sdk.natives;

public abstract class WMNativeAdData {
    public interface CustomizeVideo {
        String getVideoUrl();
        void reportVideoPreload();
        void reportVideoStart();
        void reportVideoPause(long position);
        void reportVideoResume(long position);
        void reportVideoCompleted();
        void reportVideoError(long position, int what, int extra);
    }
}
