// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): the privacy controller the host overrides; the bodies are what the SDK would use on its own.
package com.kwad.sdk.api;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public abstract class KsCustomController {
    public boolean canReadLocation() {
        return true;
    }

    public Location getLocation() {
        return null;
    }

    public boolean canUseStoragePermission() {
        return true;
    }

    public boolean canUseMacAddress() {
        return true;
    }

    public boolean canReadInstalledPackages() {
        return true;
    }

    public List<String> getInstalledPackages() {
        return new ArrayList<>();
    }

    public String getAndroidId() {
        return null;
    }

    public boolean canUseOaid() {
        return true;
    }

    public String getOaid() {
        return null;
    }

    public boolean canUseNetworkState() {
        return true;
    }

    public boolean canUsePhoneState() {
        return true;
    }
}
