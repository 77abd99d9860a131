/*
 * Runs every format of the csj adapters through AdFlow, with native shown in both of its types. It
 * checks that no fill becomes a load failure and that a higher csj price wins a splash auction
 * against sigmob. Each new AdFlow resets every network's fill and price.
 */
package com.velrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.sigmob.windad.WindAdStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CsjAdapterTest {
    @Test
    public void everyFormatRunsThrough() {
        AdFlow.single("csj", "splash", "").runThrough("SplashAd", true);
        AdFlow.single("csj", "reward", "").runThrough("VideoAd", true);
        AdFlow.single("csj", "interstitial", "").runThrough("VideoAd", true);
        AdFlow.single("csj", "banner", "").runThrough("BannerAd", true);
        AdFlow.single("csj", "native", "nativeSubType=1&nativeAdType=0").runThrough("NativeAd", true);
        AdFlow.single("csj", "native", "nativeSubType=1&nativeAdType=1").runThrough("NativeAd", false);
    }

    @Test
    public void noFillIsALoadFailure() {
        AdFlow flow = new AdFlow(AdFlow.source("p", "csj", "splash", ""));
        // Set after construction, because the AdFlow constructor resets it.
        TTAdSdk.noFill = true;
        flow.load("p", "splash").expectLoadFailure();
    }

    @Test
    public void higherCsjBidWinsOverSigmob() {
        AdFlow flow = new AdFlow(AdFlow.source("p", "csj", "splash", ""), AdFlow.source("p", "sigmob", "splash", ""));
        // The price is a string here; 200 beats sigmob's default ecpm of "100".
        TTAdSdk.price = "200";
        flow.load("p", "splash").runThrough("SplashAd", true);
        // 1300 is the csj splash placement id from source(): id 13, then 0, then splash's index 0;
        // the trailing 100 matches sigmob's price.
        assertTrue(TTAdSdk.events.toString(), TTAdSdk.events.stream().anyMatch(e -> e.startsWith("win:1300:100")));
        // Sigmob gets exactly one bidding notice, and it is a loss.
        assertEquals(1, WindAdStandIn.biddingNotices.size());
        assertTrue(WindAdStandIn.biddingNotices.toString(), WindAdStandIn.biddingNotices.get(0).startsWith("loss"));
    }
}
