// Stand-in for the CSJ SDK's app compliance info `com.bytedance.sdk.openadsdk.ComplianceInfo`,
// written from the calls in com.velrilio.csj.CsjNativeFeedAdData. The stand-in's ads are no app
// downloads, so no instance is ever handed out.
package com.bytedance.sdk.openadsdk;

import java.util.Map;

public interface ComplianceInfo {
    String getAppName();

    String getAppVersion();

    String getDeveloperName();

    String getPrivacyUrl();

    Map<String, String> getPermissionsMap();

    String getPermissionUrl();

    String getFunctionDescUrl();
}
