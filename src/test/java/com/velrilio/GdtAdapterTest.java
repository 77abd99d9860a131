/*
 * Checks the gdt adapters in several ways: every format runs through AdFlow, native and
 * interstitial loaders accept numeric video durations in their extras, and the native media
 * listener wrapper reports completion once. No fill must become a load failure, and a higher gdt
 * bid must win over csj. The duration and media tests call the adapter classes directly; AdFlow
 * there only supplies an activity and the looper idling.
 */
package com.velrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.qq.e.comm.managers.GDTAdSdk;
import com.velrilio.gdt.GdtNativeAd;
import com.velrilio.gdt.GdtNativeAdExpress;
import com.velrilio.gdt.GdtNativeAdUnified;
import com.velrilio.gdt.InterstitialAdAdapter;
import com.velrilio.gdt.NativeAdAdapter;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.natives.WMNativeAdMediaListenerWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GdtAdapterTest {
    @Test
    public void everyFormatRunsThrough() {
        AdFlow.single("gdt", "splash", "").runThrough("SplashAd", true);
        AdFlow.single("gdt", "reward", "").runThrough("VideoAd", true);
        AdFlow.single("gdt", "interstitial", "").runThrough("VideoAd", true);
        AdFlow.single("gdt", "banner", "").runThrough("BannerAd", true);
        AdFlow.single("gdt", "native", "nativeSubType=1&nativeAdType=0").runThrough("NativeAd", true);
        AdFlow.single("gdt", "native", "nativeSubType=1&nativeAdType=1").runThrough("NativeAd", false);
    }

    @Test
    public void numericVideoDurationsInServerExtrasStillLoad() {
        // No config lines; the flow is used only for its activity.
        AdFlow flow = new AdFlow();
        Map<String, Object> extra = new HashMap<>();
        // 1604 is the gdt native placement id from source(): id 16, then 0, then native's index 4.
        extra.put("placementId", "1604");
        // Integer values, not strings, for both durations.
        extra.put("minVideoDuration", 5);
        extra.put("maxVideoDuration", 30);
        NativeAdAdapter adapter = new NativeAdAdapter();
        // Both native loaders, unified and express, are checked with the same extras.
        List<GdtNativeAd> loaders = Arrays.asList(new GdtNativeAdUnified(adapter, adapter, false), new GdtNativeAdExpress(adapter, adapter));
        for (GdtNativeAd loader : loaders) loader.loadAd(flow.activity, "1604", new HashMap<>(), extra);
        InterstitialAdAdapter interstitial = new InterstitialAdAdapter();
        interstitial.loadAd(flow.activity, new HashMap<>(), extra);
        AdFlow.idle();
        for (GdtNativeAd loader : loaders) assertTrue(loader.isReady());
        assertTrue(interstitial.isReady());
    }

    @Test
    public void videoEndSeenFirstByTheProgressPollStillCompletesOnceAndStopsPolling() {
        List<String> seen = new ArrayList<>();
        long[] position = {0};
        WMNativeAdMediaListenerWrapper media = new WMNativeAdMediaListenerWrapper(new WMCustomNativeAdData() {
            @Override public void callNativeAdVideoCompleted() { seen.add("completed"); }
        }, new WMNativeAdMediaListenerWrapper.IVideoInfoFromChannel() {
            // Fixed duration of 2000 ms; progress reads position[0], so the test can move it.
            @Override public long getVideoDuration() { return 2000; }
            @Override public long getVideoProgress() { return position[0]; }
        });
        media.onVideoStart(2000);
        // Runs the first progress poll while the position is still 0.
        AdFlow.idle();
        position[0] = 2000;
        // Moves the position to the end and advances one second of fake time, so the poll sees the
        // end before the channel reports it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The channel's own completion arrives after the poll has already seen the end.
        media.onVideoCompleted();
        // Only one completed callback, although both the poll and the channel saw the end.
        assertEquals(Arrays.asList("completed"), seen);
        // Duration.ZERO means nothing is scheduled on the main looper, so polling stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void noFillIsALoadFailure() {
        AdFlow flow = new AdFlow(AdFlow.source("p", "gdt", "banner", ""));
        GDTAdSdk.noFill = true;
        flow.load("p", "banner").expectLoadFailure();
    }

    @Test
    public void higherGdtBidWinsOverCsj() {
        AdFlow flow = new AdFlow(AdFlow.source("p", "gdt", "interstitial", ""), AdFlow.source("p", "csj", "interstitial", ""));
        // 200 beats csj's default price of 100.
        GDTAdSdk.ecpm = 200;
        flow.load("p", "interstitial").runThrough("VideoAd", true);
        // 1602 is the gdt interstitial placement id: id 16, then 0, then interstitial's index 2.
        assertTrue(GDTAdSdk.events.toString(), GDTAdSdk.events.stream().anyMatch(e -> e.startsWith("win:1602:")));
        // 1302 is the csj interstitial placement; the trailing 200 matches gdt's winning ecpm.
        assertTrue(TTAdSdk.events.toString(), TTAdSdk.events.stream().anyMatch(e -> e.startsWith("loss:1302:200")));
    }
}
