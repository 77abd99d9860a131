// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api): the playback listener of XNativeView.
package com.baidu.mobads.sdk.api;

public interface INativeVideoListener {
    void onCompletion();

    void onError();

    void onRenderingStart();

    void onPause();

    void onResume();
}
