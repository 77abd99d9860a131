// Stand-in for the GDT SDK's self-render event listener `com.qq.e.ads.nativ.NativeADEventListener`,
// written from com.velrilio.gdt.GdtNativeUnifiedAdData, which implements it.
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

public interface NativeADEventListener {
    void onADExposed();

    void onADClicked();

    void onADError(AdError error);

    void onADStatusChanged();
}
