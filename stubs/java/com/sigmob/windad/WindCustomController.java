// Stand-in for the Sigmob SDK's (com.sigmob.windad) privacy controller; the host app overrides what it decides.
package com.sigmob.windad;

import android.location.Location;

public abstract class WindCustomController {
    public boolean isCanUseLocation() { return true; }
    public Location getLocation() { return null; }
    public boolean isCanUseAndroidId() { return true; }
    public boolean isCanUseAppList() { return true; }
    public boolean isCanUseSimOperator() { return true; }
    public boolean isCanUseSpaceSize() { return true; }
    public boolean isCanUseOaid() { return true; }
    public String getDevOaid() { return null; }
}
