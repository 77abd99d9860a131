/*
 * Fetches the remote ad configuration once per process and remembers the result. It first picks a
 * fallback from the saved snapshot or the built-in configuration, then downloads with a short
 * timeout on a background thread. A valid remote reply is saved as the new snapshot. Callers can
 * read which source won and the last failure message.
 */
package com.galtedex.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Resolves the ad configuration once per process and keeps the result for later calls.
 */
object AdConfiguration {
    private val mutex = Mutex()
    /**
     * Set after the first resolve, including when it falls back, so later calls never download
     * again.
     */
    private var resolved: SdkAdConfiguration? = null
    /**
     * Volatile because the download thread writes it while coroutines read it.
     */
    @Volatile var failure: String? = null
        private set
    /**
     * A single daemon thread runs the blocking HTTP calls and does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "advertising-config").apply { isDaemon = true }
    }

    val bundled: SdkAdConfiguration
        get() = SdkAdConfiguration(false, "", "", "")
    var origin = "内置配置"
        private set

    val current: SdkAdConfiguration
        get() = resolved ?: bundled

    /**
     * Any JSON or decoding error gives null, so callers treat bad text like no configuration.
     */
    private fun parse(text: String): SdkAdConfiguration? = runCatching {
        val value = JSONObject(text)
        AdConfigurationPolicy.decode(
            value.keys().asSequence().associateWith { value.opt(it) },
            "com.yingyu.player",
            "yingyu-online",
            false
        )
    }.getOrNull()

    /**
     * The mutex makes concurrent first callers wait for one resolution instead of downloading
     * twice.
     */
    suspend fun resolve(context: Context): SdkAdConfiguration = mutex.withLock {
        resolved?.let { return it }
        val store = context.getSharedPreferences("ad_configuration_v3_yingyu-online", Context.MODE_PRIVATE)
        val cached = store.getString("snapshot", null)?.let(::parse)
        val fallback = AdConfigurationPolicy.choose(
            cached,
            store.getLong("saved_at", 0L),
            System.currentTimeMillis(),
            bundled
        )
        // Compares by identity, so the cache is reported only when choose returned that exact
        // object.
        origin = if (fallback === cached) "缓存配置" else "内置配置"

        // Bounds the whole download to 1.6 seconds; on expiry the result is null and the fallback
        // is used.
        val remoteText = withTimeoutOrNull(1_600L) { download(context) }
        val remote = remoteText?.let(::parse)
        // Keeps a more specific message the download thread has already set.
        if (remote == null && failure == null) {
            failure = if (remoteText == null) "配置请求超时" else "配置格式校验失败"
        }
        val chosen = remote ?: fallback
        if (remote != null) {
            failure = null
            origin = "服务端配置"
            store.edit().putString("snapshot", remoteText).putLong("saved_at", System.currentTimeMillis()).apply()
        }
        resolved = chosen
        chosen
    }

    private suspend fun download(context: Context): String? = suspendCancellableCoroutine { continuation ->
        val url = endpoint("adConfig", "https://config.example/ad-admin/public/v3/config") + "?clientKey=yingyu-online&packageName=com.yingyu.player&installationId=${AdTelemetry.installationId(context)}"
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 1_200
        connection.readTimeout = connection.connectTimeout
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-App-Version", "0.6.1")
        // Cancelling the coroutine, for example on timeout, closes the connection to unblock the
        // worker thread.
        continuation.invokeOnCancellation { connection.disconnect() }
        executor.execute {
            val result = try {
                if (!continuation.isActive || !url.startsWith("https://")) null
                else if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    failure = "配置请求失败（HTTP ${connection.responseCode}）"
                    null
                } else connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(2_048)
                    // Reads stop once more than 16 384 bytes have been collected; with 2 048-byte
                    // chunks, at most 18 432 bytes are held before rejection.
                    while (continuation.isActive && output.size() <= 16_384) {
                        val length = input.read(buffer)
                        if (length < 0) break
                        output.write(buffer, 0, length)
                    }
                    // Only the "data" object is kept and returned as text, which parse then
                    // decodes.
                    val bytes = output.toByteArray()
                    (if (bytes.size > 16_384) null
                    else JSONObject(String(bytes, Charsets.UTF_8))
                        .optJSONObject("data")
                        ?.toString())
                        ?: run { failure = "配置格式校验失败"; null }
                }
            } catch (e: Exception) {
                failure = "配置连接失败（${e.javaClass.simpleName}）"
                null
            } finally {
                connection.disconnect()
            }
            // Skips resuming after cancellation, when the coroutine has already completed.
            if (continuation.isActive) continuation.resume(result)
        }
    }
}
