// Stand-in for the mediation core's (com.velrilio.sdk) privacy controller; the host app overrides what it decides.
package com.velrilio.sdk;

import android.content.pm.PackageInfo;
import android.location.Location;

import java.util.List;

public abstract class WMCustomController {
    public boolean isCanUseLocation() { return true; }
    public Location getLocation() { return null; }
    public boolean isCanUseAppList() { return true; }
    public List<PackageInfo> getInstalledPackages() { return null; }
    public boolean isCanUseWriteExternal() { return true; }
    public boolean isCanUseAndroidId() { return true; }
    public String getAndroidId() { return null; }
    public boolean isCanUsePermissionRecordAudio() { return true; }
    public boolean isCanUseSensor() { return true; }
    public boolean isCanUseOaid() { return true; }
    public String getDevOaid() { return null; }
}
