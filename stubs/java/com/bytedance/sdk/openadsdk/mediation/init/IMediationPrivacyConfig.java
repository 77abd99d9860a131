// Stand-in for the CSJ SDK's privacy-config type `com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig`,
// written from the calls in com.velrilio.csj.AdapterProxy.
package com.bytedance.sdk.openadsdk.mediation.init;

public interface IMediationPrivacyConfig {
}
