// Stand-in for the mediation core's (com.velrilio.sdk) host: for one placement it creates the configured adapters
// by class name, initialises each network once through its AdapterProxy, loads every source, picks the winner by
// price and reports win/loss to the sources, shows the winner and forwards the adapters' call* reports to the
// app's listener.
package com.velrilio.sdk.custom;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velrilio.sdk.WMAdSourceStatusListener;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.BidInfo;
import com.velrilio.sdk.models.WMBidResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WMMediationHost {
    /** event is the adapter's call* name without "call" (e.g. "SplashAdShow"), or "LoadSuccess"/"LoadFail" for the placement. */
    public interface Listener {
        void onEvent(String event, AdInfo info, WindMillError error, Object data);
    }

    private static final String TAG = "WMMediationHost";
    private static final Map<String, NetworkInit> NETWORKS = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** A source that has not reported by then counts as failed. */
    static final long LOAD_TIMEOUT_MS = 10_000;

    static final class NetworkInit {
        final WMCustomAdapterProxy proxy;
        int state; // 0 running, 1 done, 2 failed
        WMAdapterError error;
        final List<Runnable> waiting = new ArrayList<>();

        NetworkInit(WMCustomAdapterProxy proxy) { this.proxy = proxy; }

        void finish(boolean ok, int code, String message) {
            List<Runnable> run;
            synchronized (this) {
                if (state != 0) return;
                state = ok ? 1 : 2;
                error = ok ? null : new WMAdapterError(code, message);
                run = new ArrayList<>(waiting);
                waiting.clear();
            }
            for (Runnable r : run) r.run();
        }
    }

    /** Initialises the source's network once; then runs after it has finished (at once if it already has). */
    static void initNetwork(Context context, WMPlacementConfig.Source source, Runnable then) {
        if (source.proxyClass == null) {
            if (then != null) then.run();
            return;
        }
        NetworkInit init;
        boolean start = false;
        String key = networkKey(context, source);
        synchronized (NETWORKS) {
            init = NETWORKS.get(key);
            if (init == null) {
                WMCustomAdapterProxy proxy;
                try {
                    proxy = (WMCustomAdapterProxy) Class.forName(source.proxyClass).getDeclaredConstructor().newInstance();
                } catch (Throwable t) {
                    proxy = null;
                }
                init = new NetworkInit(proxy);
                NETWORKS.put(key, init);
                start = true;
            }
        }
        synchronized (init) {
            if (init.state == 0 && then != null) {
                init.waiting.add(then);
                then = null;
            }
        }
        if (start) {
            TBError error = TBError.ERROR_ADN_INIT;
            if (init.proxy == null) {
                init.finish(false, error.getErrorCode(), error.getMessage() + ": " + source.proxyClass);
            } else {
                init.proxy.init = init;
                try {
                    init.proxy.initializeADN(context.getApplicationContext(), new HashMap<>(source.extra));
                } catch (Throwable t) {
                    init.finish(false, error.getErrorCode(), error.getMessage() + ": " + t);
                }
            }
        }
        if (then != null) then.run();
    }

    /** One init per network and application (one application per process; a fresh one in each test). */
    private static String networkKey(Context context, WMPlacementConfig.Source source) {
        return source.proxyClass + "@" + System.identityHashCode(context.getApplicationContext());
    }

    /** Initialises every network the placement config names (the core's start); done runs once all have finished. */
    public static void initNetworks(Context context, Runnable done) {
        List<WMPlacementConfig.Source> sources = WMPlacementConfig.all();
        int[] pending = {sources.size()};
        Runnable one = () -> {
            synchronized (pending) {
                if (--pending[0] != 0) return;
            }
            onMain(done);
        };
        if (sources.isEmpty()) onMain(done);
        for (WMPlacementConfig.Source source : sources) initNetwork(context, source, one);
    }

    public static void notifyPrivacyStatusChange() {
        List<NetworkInit> inits;
        synchronized (NETWORKS) {
            inits = new ArrayList<>(NETWORKS.values());
        }
        for (NetworkInit init : inits) {
            if (init.state == 1) init.proxy.notifyPrivacyStatusChange();
        }
    }

    final Context context;
    final String placementId;
    final String format;
    final String userId;
    final Map<String, Object> options;
    private final Listener listener;
    private WMAdSourceStatusListener sourceListener;
    BidInfo lastBidInfo;
    private final List<WMCustomBaseAdapter> adapters = new ArrayList<>();
    private final Map<WMCustomBaseAdapter, Integer> states = new HashMap<>(); // 0 loading, 1 ready, 2 failed
    private WMCustomBaseAdapter winner;
    private boolean decided;
    private String loadId;
    private WMAdapterError lastError;
    private ViewGroup showing;
    private Application.ActivityLifecycleCallbacks lifecycle;

    public WMMediationHost(Context context, String placementId, String format, String userId,
                           Map<String, Object> options, Listener listener) {
        this.context = context;
        this.placementId = placementId;
        this.format = format;
        this.userId = userId;
        this.options = options == null ? new HashMap<>() : options;
        this.listener = listener;
    }

    public void setAdSourceStatusListener(WMAdSourceStatusListener sourceListener) {
        this.sourceListener = sourceListener;
    }

    public void load() {
        destroy();
        decided = false;
        lastError = null;
        loadId = UUID.randomUUID().toString();
        for (WMPlacementConfig.Source source : WMPlacementConfig.sources(placementId, format)) {
            try {
                WMCustomBaseAdapter adapter = (WMCustomBaseAdapter) Class.forName(source.adapterClass).getDeclaredConstructor().newInstance();
                adapter.host = this;
                adapter.source = source;
                adapters.add(adapter);
                states.put(adapter, 0);
            } catch (Throwable t) {
                lastError = new WMAdapterError(TBError.ERROR_ADN_LOAD.getErrorCode(), "adapter " + source.adapterClass + ": " + t);
            }
        }
        if (adapters.isEmpty()) {
            decide();
            return;
        }
        String thisLoad = loadId;
        MAIN.postDelayed(() -> {
            if (!thisLoad.equals(loadId)) return;
            for (WMCustomBaseAdapter adapter : new ArrayList<>(adapters)) {
                if (states.get(adapter) == 0) {
                    handle(adapter, "LoadFail", new WMAdapterError(TBError.ERROR_ADN_LOAD.getErrorCode(), "load timeout"), null);
                }
            }
        }, LOAD_TIMEOUT_MS);
        for (WMCustomBaseAdapter adapter : new ArrayList<>(adapters)) {
            if (isBidding(adapter)) sourceStatus("BiddingStart", adapter, null);
            sourceStatus("LoadStart", adapter, null);
            initNetwork(context, adapter.source, () -> onMain(() -> startLoad(adapter)));
        }
    }

    private void startLoad(WMCustomBaseAdapter adapter) {
        if (!adapters.contains(adapter)) return;
        NetworkInit init;
        synchronized (NETWORKS) {
            init = adapter.source.proxyClass == null ? null : NETWORKS.get(networkKey(context, adapter.source));
        }
        if (init != null && init.state == 2) {
            handle(adapter, "LoadFail", init.error, null);
            return;
        }
        try {
            adapter.loadAd(context, new HashMap<>(options), new HashMap<>(adapter.source.extra));
        } catch (Throwable t) {
            handle(adapter, "LoadFail", new WMAdapterError(TBError.ERROR_ADN_LOAD.getErrorCode(), String.valueOf(t)), null);
        }
    }

    void onAdapterEvent(WMCustomBaseAdapter adapter, String event, WMAdapterError error, Object data) {
        onMain(() -> handle(adapter, event, error, data));
    }

    private void handle(WMCustomBaseAdapter adapter, String event, WMAdapterError error, Object data) {
        LogFactory.getLogger().i(TAG, () -> placementId + " " + adapter.getClass().getName() + " " + event + (error == null ? "" : " " + error));
        if (!adapters.contains(adapter)) return;
        switch (event) {
            case "LoadBiddingSuccess":
                if (!decided) sourceStatus("BiddingSuccess", adapter, null);
                return;
            case "LoadSuccess":
                if (!decided && states.get(adapter) == 0) {
                    states.put(adapter, 1);
                    sourceStatus("LoadSuccess", adapter, null);
                    decide();
                }
                return;
            case "LoadFail":
                if (!decided && states.get(adapter) == 0) {
                    states.put(adapter, 2);
                    lastError = error;
                    if (isBidding(adapter)) sourceStatus("BiddingFailed", adapter, error);
                    sourceStatus("LoadFailed", adapter, error);
                    decide();
                }
                return;
            case "NativeAdRenderSuccess":
                if (adapter == winner && showing != null && data instanceof WMCustomNativeAdData) {
                    place(((WMCustomNativeAdData) data).getExpressAdView());
                }
                break;
            default:
                break;
        }
        if (adapter == winner) deliver(event, info(adapter), error == null ? null : new WindMillError(error.getErrorCode(), error.getMessage()), data);
    }

    /** Once no source is still loading: the ready source with the highest price wins, the others lose. */
    private void decide() {
        if (decided || states.containsValue(0)) return;
        decided = true;
        List<WMCustomBaseAdapter> ready = new ArrayList<>();
        for (WMCustomBaseAdapter adapter : adapters) if (states.get(adapter) == 1) ready.add(adapter);
        if (ready.isEmpty()) {
            WMAdapterError error = lastError != null ? lastError
                    : new WMAdapterError(TBError.ERROR_ADN_LOAD.getErrorCode(), "no source for " + placementId);
            deliver("LoadFail", null, new WindMillError(error.getErrorCode(), error.getMessage()), null);
            return;
        }
        Collections.sort(ready, (a, b) -> Double.compare(value(b), value(a)));
        winner = ready.get(0);
        String winPrice = price(winner);
        String second = ready.size() > 1 ? price(ready.get(1)) : "0";
        lastBidInfo = new BidInfo(String.valueOf(winner.source.networkId), winPrice, String.valueOf(winner.getBiddingType()),
                "0", "0", null, second, String.valueOf(System.currentTimeMillis()), loadId);
        if (isBidding(winner)) {
            WMBidResult result = new WMBidResult();
            result.isWin = true;
            result.winEcpm = winPrice;
            result.lossEcpm = second;
            result.ecpm = winPrice;
            result.adn = winner.source.networkId;
            result.currency = "CNY";
            notifyBidding(winner, result);
        }
        for (WMCustomBaseAdapter loser : ready.subList(1, ready.size())) {
            if (isBidding(loser)) {
                WMBidResult result = new WMBidResult();
                result.isWin = false;
                result.winEcpm = winPrice;
                result.lossEcpm = price(loser);
                result.ecpm = price(loser);
                result.adn = winner.source.networkId;
                result.currency = "CNY";
                result.loseReason = WMBidResult.LoseReason.BID_FAIL;
                notifyBidding(loser, result);
            }
            adapters.remove(loser);
            loser.destroyAd();
        }
        deliver("LoadSuccess", info(winner), null, null);
    }

    private void notifyBidding(WMCustomBaseAdapter adapter, WMBidResult result) {
        try {
            adapter.notifyBiddingResult(result);
        } catch (Throwable t) {
            LogFactory.getLogger().e(TAG, () -> "notifyBiddingResult " + adapter.getClass().getName() + ": " + t);
        }
    }

    public boolean isReady() {
        return winner != null && winner.isReady();
    }

    /** Shows the winner: splash, banner and native go into container; interstitial and reward take the activity. */
    public void show(Activity activity, ViewGroup container) {
        WMCustomBaseAdapter ad = winner;
        if (ad == null || !isReady()) {
            TBError error = TBError.ERROR_ADN_NOT_READY;
            deliver(showErrorEvent(), ad == null ? null : info(ad), new WindMillError(error.getErrorCode(), error.getMessage()), null);
            return;
        }
        Map<String, Object> extra = new HashMap<>(ad.source.extra);
        extra.put("eCpm", price(ad));
        showing = container;
        try {
            if (ad instanceof WMCustomSplashAdapter) {
                ((WMCustomSplashAdapter) ad).showAd(container, extra);
            } else if (ad instanceof WMCustomVideoAdapter) {
                watchActivities(activity, (WMCustomVideoAdapter) ad);
                ((WMCustomVideoAdapter) ad).showAd(activity, new HashMap<>(), extra);
            } else if (ad instanceof WMCustomBannerAdapter) {
                place(((WMCustomBannerAdapter) ad).getBannerView());
            } else if (ad instanceof WMCustomNativeAdapter) {
                WMCustomNativeAdData data = ((WMCustomNativeAdapter) ad).loaded.get(0);
                if (data.isExpressAd()) {
                    place(data.getExpressAdView());
                    if (activity != null) data.bindDislikeDialog(activity);
                    data.render();
                } else {
                    FrameLayout view = new FrameLayout(container.getContext());
                    TextView title = new TextView(container.getContext());
                    title.setText(data.getTitle() == null ? "广告" : "广告 · " + data.getTitle());
                    title.setGravity(Gravity.CENTER);
                    view.addView(title);
                    view.setBackgroundColor(Color.rgb(0xE0, 0xE8, 0xF0));
                    place(view);
                    data.bindViewForInteraction(container.getContext(), view, Collections.singletonList(view),
                            new ArrayList<>(), null);
                }
            }
        } catch (Throwable t) {
            TBError error = TBError.ERROR_ADN_SHOW;
            deliver(showErrorEvent(), info(ad), new WindMillError(error.getErrorCode(), error.getMessage() + ": " + t), null);
        }
    }

    public void destroy() {
        for (WMCustomBaseAdapter adapter : adapters) {
            try {
                if (adapter instanceof WMCustomNativeAdapter && ((WMCustomNativeAdapter) adapter).loaded != null) {
                    for (WMCustomNativeAdData data : ((WMCustomNativeAdapter) adapter).loaded) data.destroy();
                }
                adapter.destroyAd();
            } catch (Throwable t) {
                LogFactory.getLogger().e(TAG, () -> "destroyAd " + adapter.getClass().getName() + ": " + t);
            }
        }
        adapters.clear();
        states.clear();
        winner = null;
        showing = null;
        if (lifecycle != null) {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycle);
            lifecycle = null;
        }
    }

    private void place(View view) {
        if (view == null || showing == null || view.getParent() == showing) return;
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        showing.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void watchActivities(Activity activity, WMCustomVideoAdapter ad) {
        if (lifecycle != null) return;
        lifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle state) { ad.onCreate(a); }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            @Override public void onActivityDestroyed(Activity a) { ad.onDestroy(a); }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
    }

    private String showErrorEvent() {
        switch (format) {
            case "splash": return "SplashAdShowError";
            case "banner": return "BannerAdShowError";
            case "native": return "NativeAdShowError";
            default: return "VideoAdPlayError";
        }
    }

    private static boolean isBidding(WMCustomBaseAdapter adapter) {
        int type = adapter.getBiddingType();
        return type == 0 || type == 1;
    }

    private static String price(WMCustomBaseAdapter adapter) {
        if (adapter.bidPrice != null && adapter.bidPrice.getPrice() != null) return adapter.bidPrice.getPrice();
        Object ecpm = adapter.source.extra.get("ecpm");
        return ecpm == null ? "0" : String.valueOf(ecpm);
    }

    private static double value(WMCustomBaseAdapter adapter) {
        try {
            return NumberUtils.parseDouble(price(adapter));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private AdInfo info(WMCustomBaseAdapter adapter) {
        return new AdInfo(adapter.source.networkId, (String) adapter.source.extra.get("placementId"), loadId, null, price(adapter));
    }

    private void sourceStatus(String event, WMCustomBaseAdapter adapter, WMAdapterError error) {
        WMAdSourceStatusListener l = sourceListener;
        if (l == null) return;
        AdInfo info = info(adapter);
        WindMillError e = error == null ? null : new WindMillError(error.getErrorCode(), error.getMessage());
        switch (event) {
            case "BiddingStart": l.onAdSourceBiddingStart(info); break;
            case "BiddingSuccess": l.onAdSourceBiddingSuccess(info); break;
            case "BiddingFailed": l.onAdSourceBiddingFailed(info, e); break;
            case "LoadStart": l.onAdSourceLoadStart(info); break;
            case "LoadSuccess": l.onAdSourceLoadSuccess(info); break;
            default: l.onAdSourceLoadFailed(info, e); break;
        }
    }

    private void deliver(String event, AdInfo info, WindMillError error, Object data) {
        if (listener != null) listener.onEvent(event, info, error, data);
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }
}
