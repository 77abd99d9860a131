// Stand-in for the GDT SDK's template size `com.qq.e.ads.nativ.ADSize`, written from the calls in
// com.velrilio.gdt.GdtNativeAdExpress (sizes may be MATCH_PARENT / WRAP_CONTENT).
package com.qq.e.ads.nativ;

public class ADSize {
    final int width;
    final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
