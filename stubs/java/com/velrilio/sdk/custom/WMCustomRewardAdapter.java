// Stand-in for the mediation core's (com.velrilio.sdk) reward adapter base.
package com.velrilio.sdk.custom;

import java.util.Map;

public abstract class WMCustomRewardAdapter extends WMCustomVideoAdapter {
    public Map<String, Object> getRewardExtraOption() { return null; }

    public void callVideoAdReward(boolean rewarded) { report("VideoAdReward", null, rewarded); }

    public void callVideoAdRewardWithData(boolean rewarded, Map<String, Object> data) {
        report("VideoAdReward", null, data == null ? rewarded : data);
    }
}
