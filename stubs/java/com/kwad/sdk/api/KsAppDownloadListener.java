// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): the app-download progress listener the kuaishou native adapter implements.
package com.kwad.sdk.api;

public interface KsAppDownloadListener {
    void onIdle();

    void onDownloadStarted();

    void onProgressUpdate(int progress);

    void onDownloadFinished();

    void onInstalled();

    void onDownloadFailed();
}
