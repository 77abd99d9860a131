// Stand-in for the GDT SDK's status `com.qq.e.comm.managers.status.SDKStatus`,
// written from the calls in com.velrilio.gdt.AdapterProxy.
package com.qq.e.comm.managers.status;

public class SDKStatus {
    public static String getIntegrationSDKVersion() {
        // Fixed text in this stub; the GDT SDK returns the version actually integrated.
        return "0.0.0-standin";
    }
}
