package com.velrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mobads.sdk.api.BdStandIn;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.kwad.sdk.api.KsStandIn;
import com.qq.e.comm.managers.GDTAdSdk;
import com.sigmob.windad.WindAdStandIn;
import com.velrilio.sdk.custom.WMMediationHost;
import com.velrilio.sdk.custom.WMPlacementConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives one placement through the mediation host as the app does and records what reaches its listener. */
final class AdFlow {
    /** The ad SDKs show full-screen ads in the resumed activity: only the newest flow's one is. */
    private static ActivityController<Activity> resumed;
    final Activity activity;
    FrameLayout container;
    final List<String> events = new ArrayList<>();
    WMMediationHost host;

    /** config: the placement config lines; every network stand-in starts filling at its default price. */
    AdFlow(String... config) {
        // Robolectric gives each test a fresh application, so an activity left over from an
        // earlier test is skipped, not torn down.
        if (resumed != null && resumed.get().getApplication() == RuntimeEnvironment.getApplication()) {
            resumed.get().finish();
            resumed.pause().stop().destroy();
        }
        resumed = Robolectric.buildActivity(Activity.class).setup();
        activity = resumed.get();
        container = new FrameLayout(activity);
        WindAdStandIn.noFill = false; WindAdStandIn.loadDelayMs = 0; WindAdStandIn.ecpm = "100"; WindAdStandIn.biddingNotices.clear();
        TTAdSdk.noFill = false; TTAdSdk.price = "100"; TTAdSdk.events.clear();
        GDTAdSdk.noFill = false; GDTAdSdk.ecpm = 100; GDTAdSdk.events.clear();
        KsStandIn.noFill = false; KsStandIn.ecpm = 100; KsStandIn.imageAd = false; KsStandIn.events.clear();
        BdStandIn.noFill = false; BdStandIn.ecpm = 100; BdStandIn.downloadStatus = -1; BdStandIn.events.clear();
        WMPlacementConfig.set(String.join("\n", config));
        // Ads shown in the container can then be found from android.R.id.content.
        activity.setContentView(container);
    }

    private static final List<String> NETWORKS = Arrays.asList("sigmob:9", "csj:13", "gdt:16", "kuaishou:19", "baidu:21");
    /**
     * A format's index here becomes the last digit of its placementId.
     */
    private static final List<String> FORMATS = Arrays.asList("splash", "reward", "interstitial", "banner", "native");

    /** One placement config line: network's adapter for the format, its init proxy, ids and the extra settings. */
    static String source(String placement, String network, String format, String extra) {
        // Example: gdt interstitial gives "p interstitial 16
        // com.velrilio.gdt.InterstitialAdAdapter com.velrilio.gdt.AdapterProxy
        // appId=1601&appKey=k16&apiKey=k16&placementId=1602". An unknown network throws on get().
        String id = NETWORKS.stream().filter(n -> n.startsWith(network + ":")).findFirst().get().split(":")[1];
        String adapter = Character.toUpperCase(format.charAt(0)) + format.substring(1) + "AdAdapter";
        return placement + " " + format + " " + id + " com.velrilio." + network + "." + adapter + " com.velrilio." + network
                + ".AdapterProxy appId=" + id + "01&appKey=k" + id + "&apiKey=k" + id + "&placementId=" + id + "0"
                + FORMATS.indexOf(format) + (extra.isEmpty() ? "" : "&" + extra);
    }

    /** A placement "p" served by one network, loaded. */
    static AdFlow single(String network, String format, String extra) {
        return new AdFlow(source("p", network, format, extra)).load("p", format);
    }

    static void idle() {
        // Several passes, because callbacks run in one pass can post more work.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    AdFlow load(String placement, String format) {
        // Cleared so each load is judged only by its own reports.
        events.clear();
        host = new WMMediationHost(activity, placement, format, "user-1", null,
                (event, info, error, data) -> events.add(event));
        host.load();
        idle();
        return this;
    }

    /** load → ready → show → click → close (or skip); each report must reach the listener. */
    void runThrough(String prefix, boolean closes) {
        // Exactly one report, LoadSuccess, before show; a duplicate or a failure breaks this.
        assertEquals(Arrays.asList("LoadSuccess"), events);
        assertTrue(host.isReady());
        host.show(activity, container);
        idle();
        expect(prefix + "Show");
        tap(false);
        expect(prefix + "Click");
        if (closes) {
            tap(true);
            // Either a close or a skip report counts.
            expect(prefix + "Close", prefix + "Skip");
        }
    }

    void expectLoadFailure() {
        assertEquals(Arrays.asList("LoadFail"), events);
    }

    /** Some reported event starts with one of the given names. */
    void expect(String... names) {
        // Prefix match, so "VideoAdClosed" satisfies "VideoAdClose".
        for (String e : events) for (String name : names) if (e.startsWith(name)) return;
        throw new AssertionError(Arrays.toString(names) + " not in " + events);
    }

    /** Taps the ad's close button, or else the first clickable view of the ad. */
    private void tap(boolean close) {
        View view = find(activity.findViewById(android.R.id.content), close);
        assertNotNull((close ? "close" : "ad") + " view", view);
        view.performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (close && dialog != null && dialog.isShowing()) { // a dislike dialog: pick its reason
            shadowOf(dialog).clickOnItem(0);
            idle();
        }
    }

    private static View find(View view, boolean close) {
        // Matching on close-ness means an ad tap never hits the close button, and the reverse.
        if (view.hasOnClickListeners() && isClose(view) == close) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), close);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean isClose(View view) {
        if ("ad_close".equals(view.getTag())) return true;
        // Views that aren't TextViews compare as "", which matches none of the labels.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
        return Arrays.asList("关闭", "跳过", "×").contains(text.toString());
    }
}
