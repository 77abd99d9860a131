/*
 * Loads and shows a full-screen video ad from the Kuaishou SDK on behalf of a WindMill
 * interstitial adapter, and turns the SDK's callbacks into adapter calls. loadAd builds a scene
 * and hands this object to the load manager as its listener. The load callbacks keep the first
 * returned ad in a single field, and isReady, showAd, bid notification and getMediaExtraOption all
 * read that field. showAd registers this object as the interaction listener, so play, click, skip
 * and dismiss events flow back to the adapter. After destroy clears the ad and the adapter, every
 * callback returns early.
 */
package com.velrilio.kuaishou;

import android.app.Activity;
import android.text.TextUtils;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsFullScreenVideoAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsVideoPlayConfig;
import com.kwad.sdk.api.model.AdExposureFailedReason;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomInterstitialAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KsInterstitialAdFullScreen extends KsInterstitialAd implements KsLoadManager.FullScreenVideoAdListener, KsFullScreenVideoAd.FullScreenVideoAdInteractionListener {
    static private final String TAG = "kuaishou." + KsInterstitialAdFullScreen.class.getSimpleName();

    /**
     * The one ad kept from the latest load result; null before a load completes and after destroy.
     */
    private KsFullScreenVideoAd ksFullScreenVideoAd;

    public KsInterstitialAdFullScreen(WMCustomInterstitialAdapter adapter) {
        super(adapter);
    }

    @Override
    public Object getChannelObject() {
        return ksFullScreenVideoAd;
    }

    @Override
    public void loadAd(String placementId, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        // Read once into a local so the null check and the uses that follow refer to the same
        // adapter.
        final WMCustomInterstitialAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }

        // The placement id string is parsed into the numeric id the scene needs. With bidding type
        // 0, the adapter's header bidding response string is attached to the request.
        KsScene.Builder videoBuilder = new KsScene.Builder(NumberUtils.parseLong(placementId));
        if (adapter.getBiddingType() == 0) {
            videoBuilder.setBidResponseV2(adapter.getHbResponseStr());
        }

        // Sensor use is restricted only when the global config has a custom controller that
        // forbids it. With no config or no controller, the builder's sensor setting is left
        // untouched.
        WMAdConfig adConfig = WindMillAd.sharedAds().getAdConfig();
        if (adConfig != null) {
            WMCustomController customController = adConfig.getCustomController();
            if (customController != null) {
                final boolean canUseSensor = customController.isCanUseSensor();
                LogFactory.getDebugger().d(TAG, () -> "setSensorStatus: " + customController.isCanUseSensor());
                if (!canUseSensor) {
                    videoBuilder.setSensorType(-1);
                }
            }
        }

        // Results arrive on this object's FullScreenVideoAdListener methods below.
        KsAdSDK.getLoadManager().loadFullScreenVideoAd(videoBuilder.build(), this);
    }

    @Override
    public boolean isReady() {
        // Ready only when an ad has been stored and the SDK still reports it as enabled.
        return ksFullScreenVideoAd != null && ksFullScreenVideoAd.isAdEnable();
    }

    @Override
    public void notifyBiddingResult(WMBidResult bidResult) {
        // Snapshot for the anonymous callback to capture. Nothing is reported if no ad was loaded.
        KsFullScreenVideoAd ksFullScreenVideoAd = this.ksFullScreenVideoAd;
        if (ksFullScreenVideoAd == null) return;

        // A win passes the winning price and second price to the ad. A loss reports an exposure
        // failure with the code and reason that AdapterProxy supplies.
        AdapterProxy.notifyBiddingResult(bidResult, new AdapterProxy.BidResultCallback() {
            @Override
            public void onWin(long winEcpm, long secondPrice) {
                ksFullScreenVideoAd.setBidEcpm(winEcpm, secondPrice);
            }

            @Override
            public void onLose(int code, AdExposureFailedReason reason) {
                ksFullScreenVideoAd.reportAdExposureFailed(code, reason);
            }
        });
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        // Returns an empty map before a load or after destroy.
        if (ksFullScreenVideoAd != null) {
            return ksFullScreenVideoAd.getMediaExtraInfo();
        } else {
            return Collections.emptyMap();
        }
    }

    @Override
    public void showAd(Activity activity, HashMap<String, String> localExtra, Map<String, Object> serverExtra) {
        final WMCustomInterstitialAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }
        final KsFullScreenVideoAd ksFullScreenVideoAd = this.ksFullScreenVideoAd;
        // Showing requires a loaded, still-enabled ad. Otherwise the adapter gets a not-ready play
        // error instead.
        if (isReady() && ksFullScreenVideoAd != null) {
            // Registering the listener before showing is what lets the play, click, skip and
            // dismiss callbacks below reach the adapter.
            ksFullScreenVideoAd.setFullScreenVideoAdInteractionListener(this);

            Object playDirectionObj = serverExtra.get("playDirection");
            Object voiceControl = serverExtra.get("autoPlayMuted");
            //serverExtra参数里面第一个参数是控制视频是否横屏播放,为空或返回0,竖屏播放,其他值,横屏播放
            //serverExtra参数里面第二个参数是控制视频是否静音播放,,返回0,不静音播放,返回1,静音播放
            KsVideoPlayConfig.Builder configBuilder = new KsVideoPlayConfig.Builder();

            // Example: playDirection null, "" or "0" gives portrait, while "1" or any other value
            // gives landscape. The equals checks compare against strings, so only string values
            // can match them.
            boolean showLandscape = playDirectionObj != null && !playDirectionObj.equals("") && !playDirectionObj.equals("0");
            configBuilder.showLandscape(showLandscape);


            // An empty or absent autoPlayMuted leaves the builder's default sound setting. "1"
            // mutes, "0" enables sound, and any other value is ignored.
            if (!TextUtils.isEmpty((CharSequence) voiceControl)) {
                if (voiceControl.equals("1")) { // 静音
                    configBuilder.videoSoundEnable(false);
                } else if (voiceControl.equals("0")) {
                    configBuilder.videoSoundEnable(true);
                }
            }

            // With bidding type 0, the server-supplied eCpm becomes the bid price with a second
            // price of 0. Any parse error is swallowed, so the ad is still shown.
            try {
                if (adapter.getBiddingType() == 0) {
                    Object eCpm = serverExtra.get("eCpm");
                    if (eCpm != null) {
                        ksFullScreenVideoAd.setBidEcpm(NumberUtils.parseLong(eCpm), 0L);
                    }
                }
            } catch (Exception ignored) {
            }

            ksFullScreenVideoAd.showFullScreenVideoAd(activity, configBuilder.build());
        } else {
            adapter.callVideoAdPlayError(new WMAdapterError(TBError.ERROR_ADN_NOT_READY.getErrorCode(), TBError.ERROR_ADN_NOT_READY.getMessage()));
        }
    }

    @Override
    public void destroy() {
        // Only this object's references are dropped. After this, every callback finds the adapter
        // null and returns early.
        if (null != ksFullScreenVideoAd) {
            ksFullScreenVideoAd = null;
        }

        adapter = null;
    }

    @Override
    public void onError(int code, String msg) {
        // SDK load failures are passed through with the SDK's own code and message.
        LogFactory.getLogger().i(TAG, () -> "onError: " + code + ":" + msg);
        if (adapter == null) {
            return;
        }
        adapter.callLoadFail(new WMAdapterError(code, msg));
    }

    @Override
    public void onFullScreenVideoResult(List<KsFullScreenVideoAd> list) {
        LogFactory.getLogger().i(TAG, () -> "onFullScreenVideoResult: " + (list == null ? "null" : list.size()));
        if (adapter == null) {
            return;
        }
        // Only the first ad in the list is kept; a null or empty list is ignored here. With
        // bidding type 1, that ad's eCPM is reported to the adapter as the bid price in string
        // form. Other bidding types get no adapter call from this method.
        if (null != list && !list.isEmpty()) {
            ksFullScreenVideoAd = list.get(0);

            if (adapter.getBiddingType() == 1) {
                int price = ksFullScreenVideoAd.getECPM();
                adapter.callLoadBiddingSuccess(new BidPrice(String.valueOf(price)));
            }
        }
    }

    @Override
    public void onFullScreenVideoAdLoad(List<KsFullScreenVideoAd> list) {
        LogFactory.getLogger().i(TAG, () -> "onFullScreenVideoAdLoad: " + (list == null ? "null" : list.size()));
        if (adapter == null) {
            return;
        }
        // A null or empty list becomes a load failure. It is built from a copy of ERROR_ADN_LOAD
        // with internal code 143, so the copy is edited rather than the constant.
        if (null == list || list.isEmpty()) {
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(143);
            error.setMessage(error.getMessage() + ": \u52a0\u8f7d\u56de\u8c03\u7684\u53c2\u6570\u5e7f\u544a\u5bf9\u8c61/\u5217\u8868\u4e3a\u7a7a");
            adapter.callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            return;
        }
        // As in onFullScreenVideoResult, the first ad replaces any stored one before load success
        // is signalled.
        ksFullScreenVideoAd = list.get(0);
        adapter.callLoadSuccess();
    }

    @Override
    public void onAdClicked() {
        LogFactory.getLogger().i(TAG, () -> "onAdClicked");
        if (adapter == null) {
            return;
        }
        adapter.callVideoAdClick();
    }

    @Override
    public void onPageDismiss() {
        LogFactory.getLogger().i(TAG, () -> "onPageDismiss");
        if (adapter == null) {
            return;
        }
        adapter.callVideoAdClosed();
    }

    @Override
    public void onVideoPlayError(int code, int extra) {
        LogFactory.getLogger().i(TAG, () -> "onVideoPlayError: " + code + "; " + extra);
        if (adapter == null) {
            return;
        }
        // Play errors use a copy of ERROR_ADN_SHOW with both SDK codes appended to the message.
        // For example, code 3 and extra 5 give "...; onVideoPlayError: 3; 5".
        TBError error = TBError.ERROR_ADN_SHOW.copy();
        error.setMessage(error.getMessage() + String.format("; onVideoPlayError: %d; %d", code, extra));
        adapter.callVideoAdPlayError(new WMAdapterError(error.getErrorCode(), error.getMessage()));
    }

    @Override
    public void onVideoPlayEnd() {
        LogFactory.getLogger().i(TAG, () -> "onVideoPlayEnd");
        if (adapter == null) {
            return;
        }
        adapter.callVideoAdPlayComplete();
    }

    @Override
    public void onVideoPlayStart() {
        LogFactory.getLogger().i(TAG, () -> "onVideoPlayStart");
        if (adapter == null) {
            return;
        }
        // The start of playback is what this class reports to the adapter as the ad being shown.
        adapter.callVideoAdShow();
    }

    @Override
    public void onSkippedVideo() {
        LogFactory.getLogger().i(TAG, () -> "onSkippedVideo");
        if (adapter == null) {
            return;
        }
        adapter.callVideoAdSkipped();
    }
}
