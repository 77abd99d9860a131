// Stand-in for the CSJ SDK's privacy config `com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig`
// (the host overrides it anonymously), written from the calls in com.velrilio.csj.AdapterProxy.
package com.bytedance.sdk.openadsdk.mediation.init;

public class MediationPrivacyConfig implements IMediationPrivacyConfig {
    public boolean isCanUseOaid() {
        return false;
    }

    public boolean isProgrammaticRecommend() {
        return true;
    }
}
