// Stand-in for the GDT SDK's self-render container `com.qq.e.ads.nativ.widget.NativeAdContainer`,
// written from com.velrilio.gdt.GdtNativeUnifiedAdData, which wraps the host's views in it.
package com.qq.e.ads.nativ.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdContainer extends FrameLayout {
    public NativeAdContainer(Context context) {
        super(context);
    }
}
