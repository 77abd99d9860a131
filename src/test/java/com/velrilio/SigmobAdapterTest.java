/*
 * Robolectric tests at API level 35 for the sigmob adapter through AdFlow: the splash, reward and
 * interstitial formats run through, a no-fill stub ends as a load failure, and a sigmob bid set
 * above a kuaishou source wins.
 */
package com.velrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kwad.sdk.api.KsStandIn;
import com.sigmob.windad.WindAdStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SigmobAdapterTest {
    @Test
    public void splashRewardAndInterstitialRunThrough() {
        AdFlow.single("sigmob", "splash", "").runThrough("SplashAd", true);
        AdFlow.single("sigmob", "reward", "").runThrough("VideoAd", true);
        AdFlow.single("sigmob", "interstitial", "").runThrough("VideoAd", true);
    }

    @Test
    public void noFillIsALoadFailure() {
        AdFlow flow = new AdFlow(AdFlow.source("p", "sigmob", "reward", ""));
        WindAdStandIn.noFill = true;
        flow.load("p", "reward").expectLoadFailure();
    }

    @Test
    public void higherSigmobBidWinsOverKuaishou() {
        AdFlow flow = new AdFlow(AdFlow.source("p", "sigmob", "reward", ""), AdFlow.source("p", "kuaishou", "reward", ""));
        // The sigmob stub takes its price as a string, and 200 is the offer this test expects to
        // win.
        WindAdStandIn.ecpm = "200";
        flow.load("p", "reward").runThrough("VideoAd", true);
        // Sigmob must get exactly one bidding notice, and it must be the win; the losing kuaishou
        // source is checked through its reportAdExposureFailed event.
        assertEquals(1, WindAdStandIn.biddingNotices.size());
        assertTrue(WindAdStandIn.biddingNotices.toString(), WindAdStandIn.biddingNotices.get(0).startsWith("win"));
        assertTrue(KsStandIn.events.toString(), KsStandIn.events.stream().anyMatch(e -> e.startsWith("reportAdExposureFailed:1901:")));
    }
}
