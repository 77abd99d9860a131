/*
 * Base for native ad loaders that keep loaded ads as a list of WMCustomNativeAdData and report
 * results through an AdListener. Subclasses supply loading, bid notification and extra info.
 */
package com.velrilio.kuaishou;

import android.content.Context;

import com.kwad.sdk.api.KsScene;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.models.WMBidResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class KsNativeAd {

    /**
     * Filled by subclasses when a load succeeds; a non-empty list is what makes isReady true.
     */
    protected List<WMCustomNativeAdData> nativeAdDataList = new ArrayList<>();

    protected WMCustomNativeAdapter nativeAdapter;
    protected AdListener listener;

    public KsNativeAd(WMCustomNativeAdapter nativeAdapter, AdListener listener) {
        this.nativeAdapter = nativeAdapter;
        this.listener = listener;
    }

    public boolean isReady() {
        return !nativeAdDataList.isEmpty();
    }

    public abstract void loadAd(KsScene.Builder sceneBuilder, Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra);

    public abstract void notifyBiddingResult(WMBidResult winnerAdapterResult);

    public abstract Map<String, Object> getMediaExtraOption();

    /**
     * Drops the adapter and listener and empties the list. Later load results then reach no
     * listener, and isReady returns false.
     */
    public void destroyAd() {
        if (null != listener) {
            listener = null;
        }

        if (null != nativeAdapter) {
            nativeAdapter = null;
        }

        nativeAdDataList.clear();
    }

    public Object getChannelObject() {
        return null;
    }


    /**
     * On success, the loaded ads are passed along with the bid eCPM as a string.
     */
    public interface AdListener {
        void onNativeAdLoadSuccess(List<WMCustomNativeAdData> list, String bidEcpm);

        void onNativeAdFailToLoad(WMAdapterError error);
    }


}
