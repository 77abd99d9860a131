/*
 * Waits out the splash load window, then, if attempt.timeout() returns true, traces and reports
 * the timeout and invokes the finished callback.
 */
package com.galtedex.app

import android.app.Activity
import android.os.SystemClock

import androidx.compose.runtime.State

import kotlinx.coroutines.delay

internal suspend fun splashTimeout(
    startedAt: Long,
    attempt: AdAttempt,
    trace: AdTelemetry.Attempt,
    activity: Activity,
    finished: State<() -> Unit>,
) {
    // Waits the shorter of LOAD_MS and SplashTiming.remaining from startedAt to now.
    delay(minOf(SplashTiming.LOAD_MS, SplashTiming.remaining(startedAt, SystemClock.elapsedRealtime())))
    if (attempt.timeout()) {
        trace.emit("timeout")
        YueAds.report("广告加载超时，已继续使用")
        YueAds.recordResult(activity, "广告加载超时，已继续使用")
        splashFinished(finished)()
    }
}
