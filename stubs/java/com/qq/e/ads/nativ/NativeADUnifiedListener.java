// Stand-in for the GDT SDK's self-render load listener `com.qq.e.ads.nativ.NativeADUnifiedListener`,
// written from com.velrilio.gdt.GdtNativeAdUnified, which implements it.
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

import java.util.List;

public interface NativeADUnifiedListener {
    void onADLoaded(List<NativeUnifiedADData> ads);

    void onNoAD(AdError error);
}
