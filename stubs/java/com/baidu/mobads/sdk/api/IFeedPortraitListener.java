// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api): the playback listener of FeedPortraitVideoView.
package com.baidu.mobads.sdk.api;

public interface IFeedPortraitListener {
    void playCompletion();

    void playError();

    void playRenderingStart();

    void playPause();

    void playResume();

    void pauseBtnClick();
}
