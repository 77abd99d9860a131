/*
 * Keeps an optional location for ads, available only when a stored choice, ad consent,
 * permissions, system location and a foreground flag all allow it, with the effective level
 * decided by AdLocationPolicy. request runs on the main thread. It first reuses the newest valid
 * last-known fix from enabled providers. Otherwise it starts one current-location call per
 * provider, keeps the first valid answer and cancels the rest, and gives up after an eight-second
 * timeout. Each cancellation bumps a generation counter so that late callbacks and stale timeouts
 * are ignored. refreshStatus recomputes the status text after every change.
 */
package com.galtedex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Optional ad location signal. Fixes are only gathered while the app is in the
 * foreground and are dropped whenever consent, permission or foreground state changes.
 */
object AdLocation {
    /**
     * Pending flag set by scheduleFirstPrompt and reset by finishFirstPrompt; needsFirstPrompt
     * reads it.
     */
    private const val STARTUP_KEY = "location_startup_pending"
    private const val CAPTURE_TIMEOUT_MS = 8_000L
    /**
     * Carries only the timeout posted by request, so removing all of its callbacks cancels that
     * timeout.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Signals of in-flight current-location calls; request starts a new round only when this is
     * empty.
     */
    private val requests = mutableListOf<CancellationSignal>()
    /**
     * request captures this as id; callbacks and timeouts whose id no longer matches do nothing.
     */
    private var generation = 0

    /**
     * Written by lifecycle callbacks and read by precision and refreshStatus.
     */
    @Volatile private var foreground = false
    @Volatile private var cached: Location? = null
    private val mutableStatus = MutableStateFlow("未开启位置服务")
    val status: StateFlow<String> = mutableStatus.asStateFlow()

    private fun prefs(context: Context) =
        context.getSharedPreferences("ads_privacy", Context.MODE_PRIVATE)

    /**
     * Returns OFF until choose has stored a value.
     */
    fun choice(context: Context) =
        prefs(context).getInt("location_precision_v1", AdLocationPolicy.OFF)

    fun scheduleFirstPrompt(context: Context, firstUse: Boolean) {
        if (StartupLocationPolicy.shouldSchedule(firstUse, YueAds.allowed(context), choice(context)))
            prefs(context).edit().putBoolean(STARTUP_KEY, true).apply()
    }

    fun needsFirstPrompt(context: Context) =
        StartupLocationPolicy.shouldPrompt(
            prefs(context).getBoolean(STARTUP_KEY, false),
            YueAds.allowed(context), choice(context),
        )

    fun finishFirstPrompt(context: Context) {
        prefs(context).edit().putBoolean(STARTUP_KEY, false).apply()
    }

    fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Any exception, including a missing LocationManager failing the non-null assertion, reports
     * location as disabled.
     */
    fun systemEnabled(context: Context) = runCatching {
        LocationManagerCompat.isLocationEnabled(
            context.getSystemService(LocationManager::class.java)!!,
        )
    }.getOrDefault(false)

    fun precision(context: Context) = AdLocationPolicy.precision(
        choice = choice(context),
        adsAllowed = YueAds.allowed(context),
        foreground = foreground,
        systemEnabled = systemEnabled(context),
        coarseGranted = granted(context, Manifest.permission.ACCESS_COARSE_LOCATION),
        fineGranted = granted(context, Manifest.permission.ACCESS_FINE_LOCATION),
    )

    /**
     * Resume sets foreground; pause or destroy also drops the fix and pending requests, so fixes
     * exist only while an activity is resumed.
     */
    fun attach(activity: ComponentActivity) {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> { foreground = true; refreshStatus(activity) }
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_DESTROY -> {
                    foreground = false; clear(); refreshStatus(activity)
                }
                else -> Unit
            }
        })
    }

    /** Every explicit choice flushes any fix/request from the previous permission set. */
    fun choose(context: Context, value: Int) {
        // Only 0, 1 or 2 are accepted; other values throw IllegalArgumentException before anything
        // is cleared.
        require(value in AdLocationPolicy.OFF..AdLocationPolicy.PRECISE)
        clear()
        prefs(context).edit().putInt("location_precision_v1", value).apply()
        refreshStatus(context)
    }

    private fun cancelRequests() {
        // The generation is bumped before cancelling, so callbacks already queued from the old
        // round fail their id check.
        generation += 1
        main.removeCallbacksAndMessages(null)
        // The list is copied and emptied before cancelling, and each cancel is guarded so that one
        // failure does not skip the rest.
        requests.toList().also { requests.clear() }.forEach { runCatching { it.cancel() } }
    }

    /** Drops every location derived from the previous consent/permission state. */
    fun clear() { cancelRequests(); cached = null }

    fun refreshStatus(context: Context) {
        // The first unmet condition sets the text, e.g. choice OFF with ads disallowed shows the
        // choice message, not the ads one.
        mutableStatus.value = when {
            choice(context) == AdLocationPolicy.OFF -> "未开启位置服务"
            !YueAds.allowed(context) -> "开启广告服务后可使用"
            !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION) -> "未获得系统定位权限"
            !systemEnabled(context) -> "系统定位已关闭"
            !foreground -> "仅在使用应用时获取位置"
            snapshot(context) != null -> if (precision(context) == AdLocationPolicy.PRECISE) "已获取精确位置" else "已获取大致位置"
            precision(context) == AdLocationPolicy.PRECISE -> "已允许精确位置，按需获取"
            else -> "已允许大致位置，按需获取"
        }
        // A revocation/withdrawal must also erase a fix acquired before the change.
        if (precision(context) == AdLocationPolicy.OFF) clear()
    }

    private fun valid(location: Location): Boolean {
        // Freshness is measured in elapsed realtime; impossible future
        // timestamps are treated as invalid instead of "fresh".
        val now = SystemClock.elapsedRealtimeNanos()
        // Zero, negative or future timestamps reject the fix.
        if (location.elapsedRealtimeNanos !in 1L..now) return false
        // A fix without accuracy is passed as 0f, which the policy rejects. Age is in
        // milliseconds, e.g. a fix taken 90 s ago gives 90_000, inside the five-minute limit.
        return AdLocationPolicy.valid(
            location.latitude,
            location.longitude,
            if (location.hasAccuracy()) location.accuracy else 0f,
            (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000,
        )
    }

    fun snapshot(context: Context): Location? {
        val level = precision(context)
        if (level == AdLocationPolicy.OFF) return null
        // The cached fix is rechecked on every read, so it stops being returned once it is older
        // than MAX_AGE_MS.
        val fix = cached?.takeIf { valid(it) } ?: return null
        return sanitized(fix, level)
    }

    /** Copies the fix, reduced to the allowed granularity. */
    private fun sanitized(fix: Location, level: Int): Location =
        Location("galtedex").apply {
            latitude = if (level == AdLocationPolicy.PRECISE) fix.latitude
                else AdLocationPolicy.approximate(fix.latitude)
            longitude = if (level == AdLocationPolicy.PRECISE) fix.longitude
                else AdLocationPolicy.approximate(fix.longitude)
            // Approximate fixes report at least 2000 m, e.g. a 15 m accuracy becomes 2000 m.
            accuracy = if (level == AdLocationPolicy.PRECISE) fix.accuracy
                else maxOf(fix.accuracy, 2_000f)
            time = fix.time
            elapsedRealtimeNanos = fix.elapsedRealtimeNanos
        }

    fun request(context: Context) {
        // Calling from another thread throws IllegalStateException.
        check(Looper.myLooper() == Looper.getMainLooper())
        val app = context.applicationContext
        val level = precision(app)
        if (level == AdLocationPolicy.OFF) { clear(); refreshStatus(app); return }
        // A still-valid fix is reused, and an in-flight round is not duplicated.
        if (snapshot(app) != null) { refreshStatus(app); return }
        if (requests.isNotEmpty()) return
        // Removes any leftover timeout and starts a new generation for this round.
        cancelRequests()
        val id = generation
        val manager = app.getSystemService(LocationManager::class.java)!!
        // The passive provider is never queried; GPS only at the precise level.
        val providers = listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .filter { it != LocationManager.GPS_PROVIDER || precision(app) == AdLocationPolicy.PRECISE }
            .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
        // Picks the newest valid last-known fix among the enabled providers, compared by elapsed
        // realtime.
        val cachedCandidate = providers
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .filter(::valid)
            .maxByOrNull { it.elapsedRealtimeNanos }
        if (cachedCandidate != null && precision(app) != AdLocationPolicy.OFF) {
            cached = sanitized(cachedCandidate, precision(app))
            refreshStatus(app)
            return
        }
        mutableStatus.value = "正在获取位置…"
        providers.forEach { provider ->
            if (id != generation) return@forEach
            // Each signal is registered before its call, so a cancelRequests triggered by any
            // winning callback cancels all the others.
            val signal = CancellationSignal().also(requests::add)
            try {
                LocationManagerCompat.getCurrentLocation(
                    manager, provider, signal, ContextCompat.getMainExecutor(app),
                ) { location ->
                    if (id == generation && precision(app) != AdLocationPolicy.OFF &&
                        location != null && valid(location)) {
                        cached = sanitized(location, precision(app))
                        cancelRequests()
                        refreshStatus(app)
                    }
                }
            } catch (_: RuntimeException) { requests.remove(signal); signal.cancel() }
        }
        // Stops if the generation moved on while the calls were being issued, so no timeout is
        // posted for a finished round.
        if (id != generation) return
        // No provider accepted a request, so the failure is reported at once without a timeout.
        if (requests.isEmpty()) {
            mutableStatus.value = "暂未获取到位置，不影响播放"
            return
        }
        main.postDelayed({
            // Time out pending requests so a missing fix does not block later requests.
            if (id == generation) {
                cancelRequests()
                mutableStatus.value = "暂未获取到位置，不影响播放"
            }
        }, CAPTURE_TIMEOUT_MS)
    }
}
