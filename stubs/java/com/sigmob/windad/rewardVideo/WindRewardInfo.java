// Stand-in for the Sigmob SDK's (com.sigmob.windad) reward result.
package com.sigmob.windad.rewardVideo;

import java.util.HashMap;

public class WindRewardInfo {
    private final boolean reward;
    private final HashMap<String, String> options;

    WindRewardInfo(boolean reward, HashMap<String, String> options) {
        this.reward = reward;
        this.options = options;
    }

    public boolean isReward() { return reward; }

    public HashMap<String, String> getOptions() { return options; }
}
