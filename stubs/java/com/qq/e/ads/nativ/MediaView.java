// Stand-in for the GDT SDK's video container `com.qq.e.ads.nativ.MediaView`,
// written from the calls in com.velrilio.gdt.GdtNativeUnifiedAdData.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A plain empty frame here; the SDK's view plays the ad's video in it.
 */
public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
