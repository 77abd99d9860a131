// Stand-in for the mediation core's (com.velrilio.sdk) native image model.
package com.velrilio.sdk.core.api.ad.feed;

public interface WMImage {
    int getHeight();
    int getWidth();
    String getImageUrl();
    boolean isValid();
}
