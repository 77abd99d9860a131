// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): the start callback that reports SDK init.
package com.kwad.sdk.api;

public interface KsInitCallback {
    void onSuccess();

    void onFail(int code, String message);
}
