// Stand-in for the GDT SDK's app compliance info `com.qq.e.ads.nativ.NativeUnifiedADAppMiitInfo`,
// written from the calls in com.velrilio.gdt.GdtNativeUnifiedAdData. The stand-in's ads are no app
// downloads, so no instance is ever handed out.
package com.qq.e.ads.nativ;

public interface NativeUnifiedADAppMiitInfo {
    String getAppName();

    String getVersionName();

    long getPackageSizeBytes();

    String getAuthorName();

    String getPrivacyAgreement();

    String getPermissionsUrl();

    String getDescriptionUrl();
}
