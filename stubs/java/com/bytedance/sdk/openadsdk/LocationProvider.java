// Stand-in for the CSJ SDK's location type `com.bytedance.sdk.openadsdk.LocationProvider`,
// written from the calls in com.velrilio.csj.AdapterProxy.
package com.bytedance.sdk.openadsdk;

public interface LocationProvider {
}
