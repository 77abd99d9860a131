// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api): the listener of ExpressInterstitialAd; only the callbacks baidu.BdInterstitialAdExpress implements.
package com.baidu.mobads.sdk.api;

public interface ExpressInterstitialListener {
    void onADLoaded();

    void onAdCacheFailed();

    void onAdClick();

    void onAdClose();

    void onLpClosed();

    void onAdFailed(int code, String message);

    void onNoAd(int code, String message);

    void onADExposed();

    void onADExposureFailed();
}
