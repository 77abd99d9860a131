/*
 * Runs the baidu adapters through AdFlow: full run-throughs for interstitial and both native
 * types, then a reported finished download. It also checks that the interstitial reports closing
 * when a LandingActivity is destroyed, that no fill becomes a load failure, and that a higher
 * baidu bid wins over gdt. Each AdFlow construction resets every network's fill and price.
 */
package com.velrilio;

import static org.junit.Assert.assertTrue;

import com.baidu.mobads.sdk.LandingActivity;
import com.baidu.mobads.sdk.api.BdStandIn;
import com.qq.e.comm.managers.GDTAdSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BaiduAdapterTest {
    @Test
    public void interstitialAndNativeRunThrough() {
        AdFlow.single("baidu", "interstitial", "").runThrough("VideoAd", true);
        AdFlow.single("baidu", "native", "nativeSubType=1&nativeAdType=0").runThrough("NativeAd", true);
        // With nativeAdType=1 the run-through stops after the click and does not look for a close
        // view.
        AdFlow.single("baidu", "native", "nativeSubType=1&nativeAdType=1").runThrough("NativeAd", false);
    }

    @Test
    public void finishedDownloadAndLastBaiduPageClosingAreReported() {
        AdFlow flow = new AdFlow(AdFlow.source("p", "baidu", "native", "nativeSubType=1&nativeAdType=1"));
        BdStandIn.downloadStatus = 101; // downloaded, ready to install
        flow.load("p", "native").runThrough("NativeAd", false);
        flow.expect("NativeAdAPKDownloadFinished");

        flow = AdFlow.single("baidu", "interstitial", "auto_close_callback=1");
        // auto_close_callback=1: showing, then destroying a LandingActivity, must report
        // VideoAdClosed.
        flow.host.show(flow.activity, flow.container);
        Robolectric.buildActivity(LandingActivity.class).setup().pause().stop().destroy();
        AdFlow.idle();
        flow.expect("VideoAdClosed");
    }

    @Test
    public void noFillIsALoadFailure() {
        AdFlow flow = new AdFlow(AdFlow.source("p", "baidu", "interstitial", ""));
        // Set after construction, because the AdFlow constructor resets noFill to false.
        BdStandIn.noFill = true;
        flow.load("p", "interstitial").expectLoadFailure();
    }

    @Test
    public void higherBaiduBidWinsOverGdt() {
        AdFlow flow = new AdFlow(AdFlow.source("p", "baidu", "interstitial", ""), AdFlow.source("p", "gdt", "interstitial", ""));
        // 200 beats gdt's default of 100.
        BdStandIn.ecpm = 200;
        flow.load("p", "interstitial").runThrough("VideoAd", true);
        // 2102 is the baidu interstitial placement id from source(): id 21, then 0, then
        // interstitial's index 2.
        assertTrue(BdStandIn.events.toString(), BdStandIn.events.stream().anyMatch(e -> e.startsWith("biddingSuccess:2102:")));
        assertTrue(GDTAdSdk.events.toString(), GDTAdSdk.events.stream().anyMatch(e -> e.startsWith("loss:1602:")));
    }
}
