// Stand-in for the mediation core's (com.velrilio.sdk) native video options.
package com.velrilio.sdk.natives;

public class WMVideoOption {
    public boolean isNeedProgressBar() { return true; }
    public boolean isNeedCoverImage() { return true; }
    public boolean isEnableDetailPage() { return true; }
    public boolean isEnableUserControl() { return false; }
}
