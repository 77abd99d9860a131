// Stand-in for the mediation core's (com.velrilio.sdk) placement configuration: which adapter classes serve a
// placement. One source per line:
//   <placementId or *> <format> <networkId> <adapter class> <init proxy class or -> [key=value&key=value...]
// format is splash, interstitial, reward, banner or native; the key=value pairs are the source's server extras
// (appId, placementId, ...) plus the host's own settings biddingType (0 server, 1 client = default, 2 waterfall), bidFloor,
// hbResponse, ecpm, fillType, interstitialAdType, nativeAdType, nativeSubType, adCount, loadTimeout.
// The app's start or a test may replace it with set(...).
package com.velrilio.sdk.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WMPlacementConfig {
    public static final String DEFAULT =
            "* splash 9 com.velrilio.sigmob.SplashAdAdapter com.velrilio.sigmob.AdapterProxy appId=10001&placementId=sigmob-splash";

    private static volatile String text = DEFAULT;

    private WMPlacementConfig() { }

    public static void set(String config) {
        text = config == null ? DEFAULT : config;
    }

    static final class Source {
        final String format;
        final int networkId;
        final String adapterClass;
        final String proxyClass;
        final Map<String, Object> extra = new HashMap<>();

        Source(String[] parts) {
            format = parts[1];
            networkId = Integer.parseInt(parts[2]);
            adapterClass = parts[3];
            proxyClass = "-".equals(parts[4]) ? null : parts[4];
            if (parts.length > 5) {
                for (String pair : parts[5].split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) extra.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
    }

    /** The sources for a placement and format; lines naming the placement itself win over "*" lines. */
    static List<Source> sources(String placementId, String format) {
        List<Source> exact = new ArrayList<>();
        List<Source> any = new ArrayList<>();
        for (String line : text.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 5 || parts[0].startsWith("#") || !parts[1].equals(format)) continue;
            if (parts[0].equals(placementId)) exact.add(new Source(parts));
            else if (parts[0].equals("*")) any.add(new Source(parts));
        }
        return exact.isEmpty() ? any : exact;
    }

    /** Every source of every placement, for initialising the networks at start. */
    static List<Source> all() {
        List<Source> list = new ArrayList<>();
        for (String line : text.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 5 && !parts[0].startsWith("#")) list.add(new Source(parts));
        }
        return list;
    }
}
