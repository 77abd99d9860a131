/*
 * Records ad lifecycle events for each ad attempt and sends them in batches over HTTP.
 * Attempt.emit builds an event JSON object and passes it, with a telemetry token, to enqueue. On
 * the single daemon worker thread, enqueue appends the event to a JSON file in app storage and
 * then calls flush. flush posts up to 20 events that share the oldest entry's token, drops them on
 * final responses, and schedules itself again while events remain. Every file read, write and
 * delete runs on that worker, so file access never overlaps.
 */
package com.galtedex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object AdTelemetry {
    /**
     * A single thread keeps all queue-file access and flushes in order, and the daemon flag keeps
     * it from holding the process open.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "ad-events").apply { isDaemon = true }
    }
    /**
     * Read and written only on the worker thread, so at most one retry is scheduled at a time.
     */
    private var retryPending = false
    /**
     * Returns the stored id, or on the first call creates a random UUID and saves it. The lock
     * stops two concurrent first calls from each saving a different id.
     */
    @Synchronized fun installationId(context: Context): String {
        val preferences = context.getSharedPreferences("ad_analytics", Context.MODE_PRIVATE)
        return preferences.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("installation_id", it).apply()
        }
    }
    /**
     * Checks Wi-Fi before cellular before ethernet, so a network with several transports reports
     * the first match. Any thrown error yields "unknown".
     */
    private fun network(context: Context) = runCatching {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        when {
            capabilities == null -> "offline"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }.getOrDefault("unknown")
    private fun file(context: Context) = File(context.filesDir, "ad-events-v1.json")
    /**
     * Returns an empty list when the file is missing, larger than 600000 bytes or unparsable.
     * Otherwise it keeps entries whose occurredAt falls within the last 47 hours and then the
     * newest 200; for example, 250 fresh entries come back as the last 200.
     */
    private fun read(context: Context): MutableList<JSONObject> = runCatching {
        val file = file(context)
        if (!file.exists() || file.length() > 600000) return mutableListOf()
        val array = JSONArray(file.readText()); val now = System.currentTimeMillis()
        (0 until array.length()).mapTo(mutableListOf()) { array.getJSONObject(it) }
            .filter { it.getJSONObject("event").getLong("occurredAt") > now - 47 * 60 * 60L * 1000 }
            .takeLast(200).toMutableList()
    }.getOrDefault(mutableListOf())
    /**
     * AtomicFile only replaces the old content on finishWrite, so a failed write keeps the
     * previous queue, and failWrite discards the partial file.
     */
    private fun write(context: Context, items: List<JSONObject>) {
        val store = AtomicFile(file(context)); var output: FileOutputStream? = null
        try { output = store.startWrite(); output.write(JSONArray(items).toString().toByteArray()); store.finishWrite(output) }
        catch (e: Exception) { store.failWrite(output) }
    }
    /**
     * If ads are no longer allowed, the queue file is deleted instead of appended to. Otherwise
     * the list is capped at 200 before writing and delivery is tried at once.
     */
    private fun enqueue(context: Context, token: String, event: JSONObject) {
        worker.execute {
            if (!YueAds.allowed(context)) { file(context).delete(); return@execute }
            val items = read(context); items += JSONObject().put("token", token).put("event", event)
            write(context, items.takeLast(200)); flush(context)
        }
    }
    /**
     * Runs on the worker, so the delete happens after any appends already queued.
     */
    fun clear(context: Context) { worker.execute { file(context).delete() } }
    /**
     * Sends only the entries with the first entry's token, at most 20 per request. A network or
     * parse failure gives status -1 and keeps the batch for a retry.
     */
    private fun flush(context: Context) {
        if (!YueAds.allowed(context)) { file(context).delete(); return }
        val all = read(context); if (all.isEmpty()) return
        val token = all.first().getString("token"); val batch = all.filter { it.getString("token") == token }.take(20)
        val status = runCatching {
            val connection = URL(endpoint("adTelemetry", "https://api.example/ad-admin/public/v1/events")).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 3000; connection.readTimeout = 3000; connection.requestMethod = "POST"
                connection.instanceFollowRedirects = false
                connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json")
                // Characters in the model name other than letters, digits, space, dot, underscore
                // and hyphen become underscores, so the header value stays plain.
                connection.setRequestProperty("User-Agent", "Galtedex/0.6.1 (Android ${Build.VERSION.SDK_INT}; ${Build.MODEL.replace(Regex("[^A-Za-z0-9 ._-]"), "_")})")
                val body = JSONObject().put("token", token).put("events", JSONArray(batch.map { it.getJSONObject("event") })).toString().toByteArray()
                connection.setFixedLengthStreamingMode(body.size); connection.outputStream.use { it.write(body) }; connection.responseCode
            } finally { connection.disconnect() }
        }.getOrDefault(-1)
        // The batch is dropped once the server accepted or definitively rejected it.
        if (status in setOf(200, 400, 403, 413)) { all.removeAll(batch.toSet()); write(context, all) }
        // Any events left trigger one follow-up run: 1 second after a 200 to send the next batch,
        // 30 seconds after any other status. For example, 45 events with one token leave 25 after
        // a 200, and those go out a second later.
        if (all.isNotEmpty() && !retryPending) {
            retryPending = true; worker.schedule(Runnable { retryPending = false; flush(context) }, if (status == 200) 1L else 30L, TimeUnit.SECONDS)
        }
    }
    /**
     * Holds one attempt's random id, its start time for elapsedMs and a per-attempt sequence
     * counter.
     */
    class Attempt(private val context: Context) {
        private val id = UUID.randomUUID().toString(); private val started = SystemClock.elapsedRealtime()
        private var config: SdkAdConfiguration? = null
        private var sequence = 0
        private val sent = mutableSetOf<String>()
        @Synchronized fun emit(type: String, code: Int = 0, channel: Int = -1, source: String? = null, request: String? = null, creative: String? = null, ecpm: String? = null) {
            if (!YueAds.allowed(context)) return
            // Types starting with bid_ or source_ may repeat, but any other type is emitted at
            // most once per attempt. The type is recorded here even if a blank token then drops
            // the event.
            if (!type.startsWith("bid_") && !type.startsWith("source_") && !sent.add(type)) return
            // The configuration is cached only once its token is non-blank, so a later emit can
            // still pick up a token that arrives after the attempt starts.
            val resolved = config ?: AdConfiguration.current.also { if (it.telemetryToken.isNotBlank()) config = it }
            if (resolved.telemetryToken.isBlank()) return
            val metrics = context.resources.displayMetrics
            val event = JSONObject()
                .put("eventId", UUID.randomUUID().toString()).put("attemptId", id).put("sequence", ++sequence)
                .put("type", type).put("occurredAt", System.currentTimeMillis())
                .put("elapsedMs", (SystemClock.elapsedRealtime() - started).coerceIn(0, 86_400_000))
                .put("channelId", channel).put("channelPlacement", source.safe(100))
                .put("sdkRequestId", request.safe(160)).put("creativeId", creative.safe(160))
                .put("ecpm", ecpm?.takeIf { it.matches(Regex("[0-9]{1,12}(\\.[0-9]{1,8})?")) } ?: "")
                .put("errorCode", code)
                .put("device", JSONObject().put("appVersion", "0.6.1")
                    .put("sdkVersion", if (resolved.provider == "sigmob") "Sigmob 4.25.86" else "ToBid 5.6.0")
                    .put("manufacturer", Build.MANUFACTURER.safe(80))
                    .put("model", Build.MODEL.safe(120))
                    .put("osVersion", Build.VERSION.RELEASE.safe(40))
                    .put("networkType", network(context))
                    .put("screenWidth", metrics.widthPixels).put("screenHeight", metrics.heightPixels)
                    .put("personalized", YueAds.personalized(context)).put("locationGranted", AdLocation.snapshot(context) != null))
            // The application context goes to the worker instead of the caller's context.
            enqueue(context.applicationContext, resolved.telemetryToken, event)
        }
        /**
         * Null becomes empty and control characters are removed before the text is cut to maximum
         * chars.
         */
        private fun String?.safe(maximum: Int) = orEmpty().replace(Regex("[\\p{Cntrl}]"), "").take(maximum)
    }
}
