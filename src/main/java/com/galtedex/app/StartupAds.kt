package com.galtedex.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.withResumed
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The start of the app: the privacy notice first, then one splash-ad attempt, shown once the brand
 * splash is gone, and after it the first location prompt when one is pending.
 */
@Composable
internal fun StartupAds(accounts: AccountManager, brandReady: Boolean) {
    val context = LocalContext.current
    var consented by remember { mutableStateOf(false) }
    var splashDone by rememberSaveable { mutableStateOf(false) }
    var locationPrompt by remember { mutableStateOf(false) }
    PrivacyGate(accounts) { consented = true }
    if (consented && !splashDone) SplashAd(brandReady) {
        splashDone = true
        locationPrompt = AdLocation.needsFirstPrompt(context)
    }
    if (locationPrompt && brandReady) AdLocationPermissionPrompt { locationPrompt = false }
}

@Composable
private fun SplashAd(brandReady: Boolean, onDone: () -> Unit) {
    val activity = LocalContext.current as Activity
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val handler = remember { Handler(Looper.getMainLooper()) }
    val attempt = remember { AdAttempt() }
    val trace = remember { AdTelemetry.Attempt(activity) }
    val showRequested = remember { mutableStateOf(false) }
    val ad = remember { mutableStateOf<SplashDriver?>(null) }
    val container = remember { mutableStateOf<FrameLayout?>(null) }
    val loadTimeout = remember { mutableStateOf<Job?>(null) }
    val shown = remember { mutableStateOf(false) }
    val finished = rememberUpdatedState(onDone)
    val displayAllowed = rememberUpdatedState(brandReady)
    fun show() = showIfReady(attempt, lifecycle, activity, trace, container, displayAllowed, ad, showRequested, finished)
    AndroidView({ FrameLayout(it).also { host -> container.value = host } }, Modifier.fillMaxSize())
    LaunchedEffect(Unit) {
        val startedAt = SystemClock.elapsedRealtime()
        lifecycle.withResumed {}
        if (!YueAds.ensure(activity, trace = trace)) {
            // With ads switched off there is nothing to record; otherwise the reason ensure gave is kept.
            if (!YueAds.allowed(activity)) { if (attempt.finish()) finished.value() }
            else finish(attempt, activity, finished, YueAds.status.value)
            return@LaunchedEffect
        }
        val host = container.value
        if (host == null || !attempt.beginLoading()) return@LaunchedEffect
        val listener = SplashListener(handler, attempt, lifecycle, activity, showRequested, finished, ad, trace,
            container, displayAllowed, loadTimeout, shown)
        ad.value = SplashDriver.create(activity, AdConfiguration.current, host, trace, listener)
        YueAds.report("正在加载广告")
        ad.value?.load()
        loadTimeout.value = launch { splashTimeout(startedAt, attempt, trace, activity, finished) }
    }
    LaunchedEffect(brandReady) { show() }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) show() }
        lifecycle.addObserver(observer)
        SplashDisposeResult(attempt, trace, handler, lifecycle, observer, loadTimeout, ad, container)
    }
}

/** Ends the attempt once: the message becomes the status and the recorded result. */
internal fun finish(attempt: AdAttempt, activity: Activity, finished: State<() -> Unit>, message: String) {
    if (attempt.finish()) {
        YueAds.report(message)
        YueAds.recordResult(activity, message)
        finished.value()
    }
}

/** Shows the loaded ad once the brand splash is gone and the screen is resumed; asks only once. */
internal fun showIfReady(
    attempt: AdAttempt,
    lifecycle: Lifecycle,
    activity: Activity,
    trace: AdTelemetry.Attempt,
    container: MutableState<FrameLayout?>,
    displayAllowed: State<Boolean>,
    ad: MutableState<SplashDriver?>,
    showRequested: MutableState<Boolean>,
    finished: State<() -> Unit>,
) {
    val driver = ad.value ?: return
    val host = container.value ?: return
    if (!attempt.canPresent(displayAllowed.value, lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
            driver.isReady(), showRequested.value)) return
    showRequested.value = true
    driver.show(host)
}

internal fun isShowRequested(state: MutableState<Boolean>): Boolean = state.value
internal fun splashDriver(state: MutableState<SplashDriver?>): SplashDriver? = state.value
internal fun isDisplayAllowed(state: State<Boolean>): Boolean = state.value
internal fun loadTimeoutJob(state: MutableState<Job?>): Job? = state.value
internal fun setShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun splashFinished(state: State<() -> Unit>): () -> Unit = state.value
internal fun container(state: MutableState<FrameLayout?>): FrameLayout? = state.value
internal fun setPrivacyBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
