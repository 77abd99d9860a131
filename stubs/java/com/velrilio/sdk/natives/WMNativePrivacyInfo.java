// Stand-in for the mediation core's (com.velrilio.sdk) app/privacy info of a native ad.
package com.velrilio.sdk.natives;

public class WMNativePrivacyInfo {
    public final String appName;
    public final String versionName;
    public final long packageSize;
    public final String packageName;
    public final String developerName;
    public final String privacyUrl;
    public final String permissionInfo;
    public final String permissionUrl;
    public final String descriptionUrl;

    public WMNativePrivacyInfo(String appName, String versionName, long packageSize, String packageName,
                               String developerName, String privacyUrl, String permissionInfo,
                               String permissionUrl, String descriptionUrl) {
        this.appName = appName;
        this.versionName = versionName;
        this.packageSize = packageSize;
        this.packageName = packageName;
        this.developerName = developerName;
        this.privacyUrl = privacyUrl;
        this.permissionInfo = permissionInfo;
        this.permissionUrl = permissionUrl;
        this.descriptionUrl = descriptionUrl;
    }
}
