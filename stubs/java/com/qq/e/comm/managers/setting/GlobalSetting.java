// Stand-in for the GDT SDK's global settings `com.qq.e.comm.managers.setting.GlobalSetting`,
// written from the calls in com.velrilio.gdt.AdapterProxy: it keeps what the host sets.
package com.qq.e.comm.managers.setting;

import java.util.Map;

public class GlobalSetting {
    private static int personalizedState;
    private static Map<String, Boolean> agreeReadPrivacyInfo;
    private static boolean enableCollectAppInstallStatus;
    private static Map<String, String> extraUserData;

    public static void setPersonalizedState(int state) {
        personalizedState = state;
    }

    public static void setAgreeReadPrivacyInfo(Map<String, Boolean> info) {
        agreeReadPrivacyInfo = info;
    }

    public static void setEnableCollectAppInstallStatus(boolean enable) {
        enableCollectAppInstallStatus = enable;
    }

    public static void setExtraUserData(Map<String, String> data) {
        extraUserData = data;
    }
}
