// Stand-in for the CSJ SDK's location value `com.bytedance.sdk.openadsdk.TTLocation`,
// written from the calls in com.velrilio.csj.AdapterProxy.
package com.bytedance.sdk.openadsdk;

public class TTLocation implements LocationProvider {
    final double latitude;
    final double longitude;

    public TTLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
