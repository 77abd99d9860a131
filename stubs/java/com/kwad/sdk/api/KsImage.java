// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): an image of a native ad; only the members the kuaishou adapters call.
package com.kwad.sdk.api;

public interface KsImage {
    int getHeight();

    int getWidth();

    String getImageUrl();

    boolean isValid();
}
