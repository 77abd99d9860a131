/*
 * Robolectric tests at API level 35 that drive the kuaishou adapter through AdFlow. Each ad format
 * is loaded and run through with a single kuaishou source, and an image native ad is bound into a
 * view built on the application context. A no-fill answer from the stub must end as a load
 * failure, and a kuaishou source priced above a baidu source must win, as seen in the events each
 * stub records.
 */
package com.velrilio;

import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.baidu.mobads.sdk.api.BdStandIn;
import com.kwad.sdk.api.KsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class KuaishouAdapterTest {
    @Test
    public void everyFormatRunsThrough() {
        AdFlow.single("kuaishou", "splash", "").runThrough("SplashAd", true);
        AdFlow.single("kuaishou", "reward", "").runThrough("VideoAd", true);
        AdFlow.single("kuaishou", "interstitial", "").runThrough("VideoAd", true);
        AdFlow.single("kuaishou", "banner", "").runThrough("BannerAd", true);
        AdFlow.single("kuaishou", "native", "nativeSubType=1&nativeAdType=0").runThrough("NativeAd", true);
        AdFlow.single("kuaishou", "native", "nativeSubType=1&nativeAdType=1").runThrough("NativeAd", false);
    }

    @Test
    public void imageAdOffAnActivityRunsThrough() {
        AdFlow flow = new AdFlow(AdFlow.source("p", "kuaishou", "native", "nativeSubType=1&nativeAdType=1"));
        KsStandIn.imageAd = true;
        FrameLayout plain = new FrameLayout(flow.activity.getApplicationContext()); // binds with no activity
        flow.container.addView(plain);
        flow.container = plain;
        flow.load("p", "native").runThrough("NativeAd", false);
    }

    @Test
    public void noFillIsALoadFailure() {
        AdFlow flow = new AdFlow(AdFlow.source("p", "kuaishou", "native", "nativeSubType=1&nativeAdType=0"));
        KsStandIn.noFill = true;
        flow.load("p", "native").expectLoadFailure();
    }

    @Test
    public void higherKuaishouBidWinsOverBaidu() {
        AdFlow flow = new AdFlow(AdFlow.source("p", "kuaishou", "native", "nativeSubType=1&nativeAdType=0"),
                AdFlow.source("p", "baidu", "native", "nativeSubType=1&nativeAdType=0"));
        // The baidu stub prices its ads at BdStandIn.ecpm, which is 100 unless changed, so 200
        // puts kuaishou ahead.
        KsStandIn.ecpm = 200;
        flow.load("p", "native").runThrough("NativeAd", true);
        // The result is read from the stubs' own records: kuaishou's setBidEcpm event carries the
        // price 200, and baidu's lost bid is logged as a biddingFail event.
        assertTrue(KsStandIn.events.toString(), KsStandIn.events.stream().anyMatch(e -> e.startsWith("setBidEcpm:1904:200:")));
        assertTrue(BdStandIn.events.toString(), BdStandIn.events.stream().anyMatch(e -> e.startsWith("biddingFail:2104:")));
    }
}
