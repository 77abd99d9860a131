/*
 * Loads and shows an interstitial through the channel SDK's interstitial API and reports each
 * outcome to the owning adapter held in the inherited adapter field. loadAd registers this object
 * as the load listener, and onInterstitialAdLoad keeps the first returned ad. showAd then
 * registers this object as the interaction listener before showing, so click, show, dismiss and
 * video events arrive here. Every callback that forwards an event copies adapter into a local
 * first and returns silently once destroy has set it to null.
 */
package com.velrilio.kuaishou;

import android.app.Activity;
import android.text.TextUtils;

import com.kwad.sdk.api.KsAdSDK;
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

public class KsInterstitialAdExpress extends KsInterstitialAd implements KsLoadManager.InterstitialAdListener, com.kwad.sdk.api.KsInterstitialAd.AdInteractionListener {

    private static final String TAG = "kuaishou.KsInterstitialAdExpress";

    /**
     * Public and assigned only in onInterstitialAdLoad; isReady treats any non-null value as
     * ready.
     */
    public com.kwad.sdk.api.KsInterstitialAd ksInterstitialAd;

    public KsInterstitialAdExpress(WMCustomInterstitialAdapter adapter) {
        super(adapter);
    }

    @Override
    public Object getChannelObject() {
        return ksInterstitialAd;
    }


    @Override
    public void loadAd(String placementId, Map<String, Object> localExtras, Map<String, Object> serverExtras) {

        // A local copy keeps the adapter stable for this call; with no adapter the SDK is never
        // asked to load.
        WMCustomInterstitialAdapter adapter = this.adapter;

        if (adapter == null) {
            return;
        }

        KsScene.Builder builder = new KsScene.Builder(NumberUtils.parseLong(placementId));

        // 接入竞价获取 hbResponseStr
        if (adapter.getBiddingType() == 0) {
            builder.setBidResponseV2(adapter.getHbResponseStr());
        }

        WMAdConfig adConfig = WindMillAd.sharedAds().getAdConfig();
        // Only an explicit refusal from the global custom controller sets sensor type -1;
        // otherwise the builder default stays.
        if (adConfig != null && adConfig.getCustomController() != null) {

            WMCustomController controller = adConfig.getCustomController();

            boolean canUseSensor = controller.isCanUseSensor();

            LogFactory.getDebugger().d(TAG, () -> "setSensorStatus: " + controller.isCanUseSensor());

            if (!canUseSensor) {
                builder.setSensorType(-1);
            }
        }

        // The SDK answers through onRequestResult, onError or onInterstitialAdLoad on this object.
        KsAdSDK.getLoadManager().loadInterstitialAd(builder.build(), this);

    }

    @Override
    public boolean isReady() {
        return ksInterstitialAd != null;
    }

    @Override
    public void notifyBiddingResult(WMBidResult result) {
        // The ad is read once so both callbacks act on the same ad; before any ad has loaded,
        // bidding results are ignored.
        com.kwad.sdk.api.KsInterstitialAd ksInterstitialAdSnapshot = ksInterstitialAd;
        if (ksInterstitialAdSnapshot == null) return;
        AdapterProxy.notifyBiddingResult(result, new AdapterProxy.BidResultCallback() {
            @Override
            public void onWin(long winEcpm, long secECPM) {
                ksInterstitialAdSnapshot.setBidEcpm(winEcpm, secECPM);
            }

            @Override
            public void onLose(int lossReason, AdExposureFailedReason adExposureFailedReason) {
                ksInterstitialAdSnapshot.reportAdExposureFailed(lossReason, adExposureFailedReason);
            }
        });
    }

    /**
     * 返回渠道广告的扩展信息
     */
    @Override
    public Map<String, Object> getMediaExtraOption() {
        // Returns the raw media extra info of the loaded ad, not just a request ID as the banner
        // adapter does; before load, an empty immutable map.
        if (ksInterstitialAd != null) {
            return ksInterstitialAd.getMediaExtraInfo();
        }
        return Collections.emptyMap();
    }

    @Override
    public void showAd(Activity activity, HashMap<String, String> extraMap, Map<String, Object> serverExtras) {

        WMCustomInterstitialAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }

        com.kwad.sdk.api.KsInterstitialAd ksInterstitialAdSnapshot = ksInterstitialAd;
        // Not ready is reported as a play error rather than thrown.
        if (!isReady() || ksInterstitialAdSnapshot == null) {
            adapter.callVideoAdPlayError(new WMAdapterError(TBError.ERROR_ADN_NOT_READY.getErrorCode(), TBError.ERROR_ADN_NOT_READY.getMessage()));
            return;
        }

        // The interaction listener is attached here at show time, not at load.
        ksInterstitialAdSnapshot.setAdInteractionListener(this);

        Object playDirection = serverExtras.get("playDirection");
        Object autoPlayMuted = serverExtras.get("autoPlayMuted");

        KsVideoPlayConfig.Builder builder = new KsVideoPlayConfig.Builder();

        // Landscape is chosen for any playDirection other than null, empty or "0", e.g. "1"; a
        // non-String value such as Integer 0 never equals these strings and also selects
        // landscape.
        if (playDirection != null && !playDirection.equals("") && !playDirection.equals("0")) {
            builder.showLandscape(true);
        } else {
            builder.showLandscape(false);
        }

        // "1" turns video sound off and "0" turns it on; any other non-empty value, or an empty
        // one, keeps the builder default.
        if (!TextUtils.isEmpty((CharSequence) autoPlayMuted)) {

            if (autoPlayMuted.equals("1")) {
                builder.videoSoundEnable(false);
            } else if (autoPlayMuted.equals("0")) {
                builder.videoSoundEnable(true);
            }
        }

        try {
            // For bidding type 0 the eCPM from serverExtras is set before showing, with a second
            // price of 0; a parse or channel error is ignored so the show still goes ahead.
            if (adapter.getBiddingType() == 0) {
                Object eCpm = serverExtras.get("eCpm");
                if (eCpm != null) {
                    ksInterstitialAdSnapshot.setBidEcpm(NumberUtils.parseLong(eCpm), 0);
                }
            }
        } catch (Exception e) {
            // 价格无法设置时仍继续展示
        }

        // Uses the play config built above, with orientation and sound settings.
        ksInterstitialAdSnapshot.showInterstitialAd(activity, builder.build());

    }

    @Override
    public void destroy() {
        if (ksInterstitialAd != null) {
            ksInterstitialAd = null;
        }

        // Clearing adapter turns every later SDK callback on this object into a no-op.
        this.adapter = null;
    }

    @Override
    public void onError(int code, String msg) {

        LogFactory.getLogger().i(TAG, () -> "onError: " + code + "; " + msg);

        WMCustomInterstitialAdapter adapter = this.adapter;

        if (adapter == null) {
            return;
        }

        // SDK load errors pass through with their own code and message.
        adapter.callLoadFail(new WMAdapterError(code, msg));
    }

    @Override
    public void onRequestResult(int code) {

        LogFactory.getLogger().i(TAG, () -> "onRequestResult: " + code);

    }

    @Override
    public void onInterstitialAdLoad(List<com.kwad.sdk.api.KsInterstitialAd> list) {

        LogFactory.getLogger().i(TAG, () -> "onInterstitialAdLoad: " + (list == null ? "null" : list.size()));

        WMCustomInterstitialAdapter adapter = this.adapter;

        if (adapter == null) {
            return;
        }

        // A null or empty list fails with internal code 143.
        if (list == null || list.isEmpty()) {
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(143);
            error.setMessage(error.getMessage() + ": 加载回调的参数广告对象/列表为空");
            adapter.callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            return;
        }

        // Only the first ad is kept; any further ads in the list are ignored.
        ksInterstitialAd = list.get(0);

        // For bidding type 1 the ad's own eCPM is reported as the bid price, e.g. 120 becomes
        // "120", before load success.
        if (adapter.getBiddingType() == 1) {
            int ecpm = ksInterstitialAd.getECPM();

            adapter.callLoadBiddingSuccess(new BidPrice(String.valueOf(ecpm)));
        }

        adapter.callLoadSuccess();
    }

    /**
     * 广告点击。
     */
    @Override
    public void onAdClicked() {

        LogFactory.getLogger().i(TAG, () -> "onAdClicked");
        WMCustomInterstitialAdapter adapter = this.adapter;

        if (adapter == null) {
            return;
        }

        adapter.callVideoAdClick();

    }

    /**
     * 广告曝光。
     */
    @Override
    public void onAdShow() {

        LogFactory.getLogger().i(TAG, () -> "onAdShow");

        WMCustomInterstitialAdapter adapter = this.adapter;

        if (adapter == null) {
            return;
        }

        adapter.callVideoAdShow();
    }

    /**
     * 广告关闭。
     */
    @Override
    public void onAdClosed() {
        // Only logs; the close is reported to the adapter from onPageDismiss.
        LogFactory.getLogger().i(TAG, () -> "onAdClosed");
    }

    /**
     * 广告页面关闭
     */
    @Override
    public void onPageDismiss() {

        LogFactory.getLogger().i(TAG, () -> "onPageDismiss");

        WMCustomInterstitialAdapter adapter = this.adapter;

        if (adapter == null) {
            return;
        }

        // A page dismiss is what the adapter receives as the ad closing.
        adapter.callVideoAdClosed();
    }

    /**
     * 播放错误。
     */
    @Override
    public void onVideoPlayError(int code, int extra) {

        LogFactory.getLogger().i(TAG, () -> "onVideoPlayError: " + code + "; " + extra);

        WMCustomInterstitialAdapter adapter = this.adapter;

        if (adapter == null) {
            return;
        }

        TBError error = TBError.ERROR_ADN_SHOW.copy();
        // Play errors carry no internal code; both ints are appended, e.g. "; onVideoPlayError: 3;
        // 0".
        error.setMessage(error.getMessage() + String.format("; onVideoPlayError: %d; %d", code, extra));
        adapter.callVideoAdPlayError(new WMAdapterError(error.getErrorCode(), error.getMessage()));
    }

    /**
     * 播放结束
     */
    @Override
    public void onVideoPlayEnd() {

        LogFactory.getLogger().i(TAG, () -> "onVideoPlayEnd");

        WMCustomInterstitialAdapter adapter = this.adapter;

        if (adapter == null) {
            return;
        }

        adapter.callVideoAdPlayComplete();
    }


    /**
     * 开始播放视频
     */
    @Override
    public void onVideoPlayStart() {
        // Only logs; exposure is reported from onAdShow.
        LogFactory.getLogger().i(TAG, () -> "onVideoPlayStart");
    }

    /**
     * 点击跳过
     */
    @Override
    public void onSkippedAd() {

        LogFactory.getLogger().i(TAG, () -> "onSkippedAd");

        WMCustomInterstitialAdapter adapter = this.adapter;

        if (adapter == null) {
            return;
        }

        // A skip is forwarded on its own; a separate close comes only from onPageDismiss.
        adapter.callVideoAdSkipped();
    }
}
