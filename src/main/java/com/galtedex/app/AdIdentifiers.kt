/*
 * Reads the OAID advertising identifier and records the outcome as an AdIdentifierState, gated on
 * ad consent from YueAds.allowed, on the app being in the foreground and on the lab-identity
 * check. When AdIdentifierPolicy picks the vivo provider, prepare queries a system content
 * provider on one daemon thread with a timeout. Otherwise sdkStarted maps the ad SDK's own OAID.
 * attach links foreground to the activity lifecycle, and clear bumps a generation counter so that
 * reads still in flight are discarded. snapshot hands out the cached value only while every gate
 * still holds.
 */
package com.galtedex.app

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.OperationCanceledException
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.czhj.sdk.common.ClientMetadata
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object AdIdentifiers {
    /**
     * Carries one read's outcome; value is set only from AdIdentifierPolicy.accepted, so failure
     * states leave it null.
     */
    private class IdentifierRead(val state: AdIdentifierState, val value: String? = null)

    private const val VIVO_AUTHORITY = "com.vivo.vms.IdProvider"
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "advertising-identifier").apply { isDaemon = true }
    }

    @Volatile
    private var foreground = false

    /**
     * Incremented by clear and by each vivo prepare; a prepare keeps its result only if the number
     * is unchanged when it resumes.
     */
    private var generation = 0
    private var result = AdIdentifierState.NOT_REQUESTED

    @Volatile
    private var value: String? = null

    /**
     * Cancellation handle of the current provider query, so that clear can abort it.
     */
    private var signal: CancellationSignal? = null

    fun isForeground(): Boolean = foreground

    val usesCustomProvider: Boolean
        get() = AdIdentifierPolicy.useVivoProvider(Build.MANUFACTURER, Build.BRAND)

    val summary: String
        get() {
            val source = if (usesCustomProvider) "vivo 系统服务" else "Sigmob 厂商适配"
            // For example "OAID · vivo 系统服务 · " followed by the state's label.
            return "OAID · $source · ${result.label}"
        }

    fun attach(activity: ComponentActivity) {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> foreground = true
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_DESTROY -> {
                    foreground = false
                    // Clearing on pause as well as destroy means no identifier stays cached while
                    // the activity is in the background.
                    clear()
                }
                else -> Unit
            }
        })
    }

    fun clear() {
        generation++
        value = null
        signal?.cancel()
        signal = null
        // Only an unfinished read becomes CANCELLED; a finished state such as TIMEOUT is kept.
        if (result == AdIdentifierState.LOADING) result = AdIdentifierState.CANCELLED
    }

    fun snapshot(context: Context): String? {
        if (!foreground || !YueAds.allowed(context) || usesLabIdentityOnly(context)) {
            return null
        }
        return value
    }

    suspend fun prepare(context: Context) {
        if (!YueAds.allowed(context)) {
            clear()
            result = AdIdentifierState.DISABLED
            return
        }
        if (usesLabIdentityOnly(context)) {
            result = AdIdentifierState.LAB
            return
        }
        if (!foreground) {
            result = AdIdentifierState.CANCELLED
            return
        }
        // Without the vivo provider the SDK reads the identifier itself; sdkStarted reports the outcome.
        if (!usesCustomProvider) {
            result = AdIdentifierState.LOADING
            return
        }
        // A cached value skips a second query until clear resets it.
        if (value != null) return

        val app = context.applicationContext
        val task = ++generation
        result = AdIdentifierState.LOADING
        // On timeout withTimeoutOrNull cancels the coroutine, invokeOnCancellation fires the
        // signal so the query can abort, and the null result becomes TIMEOUT.
        val read = withTimeoutOrNull(1800L) {
            suspendCancellableCoroutine<IdentifierRead> { continuation ->
                val cancel = CancellationSignal()
                signal = cancel
                continuation.invokeOnCancellation { cancel.cancel() }
                executor.execute {
                    // Checked again on the executor thread, because a queued task may start after
                    // clear ran or consent changed.
                    val query = if (cancel.isCanceled || !foreground || !YueAds.allowed(app)) {
                        IdentifierRead(AdIdentifierState.CANCELLED)
                    } else {
                        readVivo(app, cancel)
                    }
                    // The resume is skipped once the continuation has been cancelled, for example
                    // after the timeout.
                    if (continuation.isActive) continuation.resume(query)
                }
            }
        } ?: IdentifierRead(AdIdentifierState.TIMEOUT)
        // Drop results from requests superseded by clear() or a newer prepare().
        if (generation != task || !foreground || !YueAds.allowed(app)) return
        // Cleared only on the kept path, so a later request's signal is not lost.
        signal = null
        value = read.value
        result = read.state
    }

    fun sdkStarted(context: Context) {
        if (usesCustomProvider || usesLabIdentityOnly(context) || !YueAds.allowed(context)) return
        // Any exception from the SDK metadata becomes FAILED instead of propagating.
        result = try {
            AdIdentifierPolicy.state(ClientMetadata.getInstance().defOAID)
        } catch (_: Exception) {
            AdIdentifierState.FAILED
        }
    }

    private fun readVivo(context: Context, cancel: CancellationSignal): IdentifierRead {
        return try {
            // A provider that cannot be resolved gives UNAVAILABLE without querying.
            if (context.packageManager.resolveContentProvider(VIVO_AUTHORITY, 0) == null) {
                IdentifierRead(AdIdentifierState.UNAVAILABLE)
            } else {
                val uri = Uri.parse("content://$VIVO_AUTHORITY/IdentifierId/OAID")
                val response = context.contentResolver.query(uri, null, null, null, null, cancel)
                response?.use { cursor ->
                    if (!cursor.moveToFirst()) return@use IdentifierRead(AdIdentifierState.EMPTY)
                    val index = cursor.getColumnIndex("value")
                    if (index < 0) return@use IdentifierRead(AdIdentifierState.INVALID)
                    val raw = cursor.getString(index)
                    IdentifierRead(AdIdentifierPolicy.state(raw), AdIdentifierPolicy.accepted(raw))
                } ?: IdentifierRead(AdIdentifierState.EMPTY)
            }
        } catch (_: SecurityException) {
            // The specific exceptions are caught before the generic Exception, so a cancelled
            // query reports CANCELLED rather than FAILED.
            IdentifierRead(AdIdentifierState.DENIED)
        } catch (_: OperationCanceledException) {
            IdentifierRead(AdIdentifierState.CANCELLED)
        } catch (_: IllegalArgumentException) {
            IdentifierRead(AdIdentifierState.UNAVAILABLE)
        } catch (_: Exception) {
            IdentifierRead(AdIdentifierState.FAILED)
        }
    }

    // An ad SDK reads OAID only while ads are allowed, the app is in the foreground, and neither the
    // lab identity nor a custom provider is active.
    fun sdkMayReadOaid(context: Context): Boolean =
        YueAds.allowed(context) && !usesLabIdentityOnly(context) && isForeground() && !usesCustomProvider

    fun usesLabIdentityOnly(context: Context): Boolean {
        return false
    }
}
