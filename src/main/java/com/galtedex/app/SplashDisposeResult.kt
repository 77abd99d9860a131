/*
 * Tears down a splash ad attempt when its Compose effect is disposed: it closes the attempt,
 * cancels the load timeout, drops queued handler work, destroys the ad, empties the container and
 * detaches the lifecycle observer.
 */
package com.galtedex.app

import android.os.Handler
import android.widget.FrameLayout

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import kotlinx.coroutines.Job

internal class SplashDisposeResult(
    private val attempt: AdAttempt,
    private val trace: AdTelemetry.Attempt,
    private val handler: Handler,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val loadTimeout: MutableState<Job?>,
    private val ad: MutableState<SplashDriver?>,
    private val container: MutableState<FrameLayout?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The cancel event is traced only when finish() returns true.
        if (attempt.finish()) {
            trace.emit("cancel")
        }
        loadTimeoutJob(loadTimeout)?.cancel()
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
        splashDriver(ad)?.destroy()
        container(container)?.removeAllViews()
        lifecycle.removeObserver(observer)
    }
}
