/*
 * Base for native ad loaders that gather WMCustomNativeAdData into a shared list and report
 * results through AdListener. Subclasses supply loadAd and getMediaExtraOption. Readiness means
 * only that the list is non-empty. destroyAd drops the adapter and listener and empties the list.
 */
package com.velrilio.gdt;

import android.content.Context;

import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class GdtNativeAd {

    protected List<WMCustomNativeAdData> nativeAdDataList = new ArrayList<>();
    protected WMCustomNativeAdapter nativeAdapter;
    protected AdListener listener;
    protected boolean showDownloadDialog;

    public GdtNativeAd(WMCustomNativeAdapter adapter,AdListener listener) {
        this.nativeAdapter = adapter;
        this.listener = listener ;
    }

    public abstract void loadAd(Context context,String unitId,  Map<String, Object> localExtra, Map<String, Object> serverExtra);

    /**
     * True once a subclass has added any item; becomes false again after destroyAd clears the
     * list.
     */
    public boolean isReady() {
        return !nativeAdDataList.isEmpty();
    }

    public List<WMCustomNativeAdData> getNativeAdDataList() { return nativeAdDataList; }

    public interface AdListener {
        void onNativeAdLoadSuccess(List<WMCustomNativeAdData> list,Object ecpm);
        void onNativeAdFailToLoad(WMAdapterError error);
    }

    /**
     * Afterwards listener and nativeAdapter are null, so subclass code that reaches them later
     * sees null.
     */
    public void destroyAd() {

        if (listener != null) {
            listener = null;
        }
        if (nativeAdapter != null) {
            nativeAdapter = null;
        }
        nativeAdDataList.clear();
    }

    public abstract Map<String, Object> getMediaExtraOption();

    /**
     * Defaults to false; subclasses may override it.
     */
    public boolean isExpressRender() {
        return false;
    }
}
