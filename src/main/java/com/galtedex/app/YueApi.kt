/*
 * Wraps a JSON HTTP API under baseUrl plus "/v1/" as suspend functions that run on the IO
 * dispatcher. Catalogue, search, account and playback calls all go through request. It rejects a
 * base that is not https, refuses routes still blocked in the shared rateLimits map, retries GETs
 * once on socket errors, and then calls requestOnce. requestOnce returns the response's "data"
 * object or throws ApiFailure. Private extension parsers turn that object into Series, Page, Home,
 * Ranking and PlaybackSession values, while mediaMimeType probes a manifest URL directly, outside
 * request.
 */
package com.galtedex.app

import android.net.Uri
import android.text.Html
import java.io.File
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Paths are joined as "$baseUrl/v1/$path", so baseUrl should carry no trailing slash. With a null
 * cacheDir, clearCache only clears the cover cache.
 */
class YueApi(private val baseUrl: String, private val cacheDir: File? = null) {
    companion object {
        /** The series that holds local videos; the catalogue screens leave it out. */
        const val LOCAL_SERIES_ID = "ser_121b40523c845bf6f9844c0b"
    }

    val configured = baseUrl.startsWith("https://")

    // Route (path without query) -> epoch millis until which requests are blocked.
    private val rateLimits = ConcurrentHashMap<String, Long>()
    /**
     * Written from IO threads in requestOnce and read from other threads. It is never cleared, so
     * it keeps the last matching Link value.
     */
    @Volatile
    var sourceCodeUrl: String? = null
        private set
    var accounts: AccountManager? = null

    /**
     * The authToken default is read from accounts on each call, so the token is the one current at
     * call time.
     */
    private suspend fun request(
        path: String, body: Any? = null, post: Boolean = false, authToken: String? = accounts?.token
    ): JSONObject = withContext(Dispatchers.IO) {
        if (!configured) throw ApiFailure("API_NOT_CONFIGURED", null)
        val route = path.substringBefore('?')
        // An expired entry gives a negative value and is ignored rather than removed. Example: a
        // block ending 5,500 ms from now gives (5500 + 999) / 1000 = 6 seconds, rounded up so a
        // blocked route never reports 0.
        val blockedMs = rateLimits[route]?.minus(System.currentTimeMillis()) ?: 0L
        if (blockedMs > 0) throw ApiFailure("RATE_LIMITED", null, 429, ((blockedMs + 999L) / 1000L).toInt())
        // POST requests are not retried, GET requests get one retry on socket errors.
        val attempts = if (post) 1 else 2
        // A success returns straight out of withContext. Exceptions other than SocketException
        // propagate on the first attempt.
        repeat(attempts) { attempt ->
            try { return@withContext requestOnce(path, body, post, route, authToken) }
            catch (error: SocketException) {
                // The last failure is rethrown as the original SocketException, not wrapped in
                // ApiFailure.
                if (attempt == attempts - 1) throw error
                delay(250)
            }
        }
        error("request retry exhausted")
    }

    private fun requestOnce(path: String, body: Any?, post: Boolean, route: String, authToken: String?): JSONObject {
        // The path is concatenated unescaped, so callers must encode query values themselves, as
        // the public methods do with encode.
        val connection = (URL("$baseUrl/v1/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = if (post) "POST" else "GET"; connectTimeout = 10_000; readTimeout = 15_000; useCaches = false
            setRequestProperty("Accept", "application/json"); setRequestProperty("X-App-Version", "0.6.1")
            authToken?.let { setRequestProperty("Authorization", "Bearer $it") }
            setRequestProperty("Connection", "close")
            if (post) { doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8") }
        }
        try {
            // A POST with a null body sends "{}".
            if (post) connection.outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request. I/O failures propagate from here, and the
            // SocketException ones are retried by request.
            val status = connection.responseCode
            // The server may advertise its source code location via a Link header.
            val link = Regex("""<(https://[^>]+)>;\s*rel="source"""").find(connection.getHeaderField("Link").orEmpty())
            if (link != null) sourceCodeUrl = link.groupValues[1]
            // errorStream can be null, for example with an empty error body; the text then falls
            // back to "{}".
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ?: "{}"
            // A non-JSON success body makes this throw JSONException rather than ApiFailure; a
            // non-JSON error body, such as a gateway's HTML page, is read as an empty object.
            val json = runCatching { JSONObject(text) }.getOrElse { if (status in 200..299) throw it else JSONObject() }
            // Prefers the body's requestId and falls back to the header, so the value may be null.
            val requestId = json.optString("requestId").ifBlank { connection.getHeaderField("X-Request-Id") }
            if (status == 429) {
                // Only integer seconds parse; the HTTP-date form yields 60. The value is clamped,
                // so "0" becomes 1 and "7200" becomes 3600.
                val retry = connection.getHeaderField("Retry-After")?.toIntOrNull()?.coerceIn(1, 3_600) ?: 60
                // The block is keyed by route, so "search?q=a" and "search?q=b" share it while
                // other routes stay open.
                rateLimits[route] = System.currentTimeMillis() + retry * 1_000L
                throw ApiFailure("RATE_LIMITED", requestId, status, retry)
            }
            // The token that was actually sent is reported, and execution falls through to the
            // error throw below.
            if (status == 401) accounts?.expired(authToken)
            // The failure code comes from the body's "code" or falls back to a form like
            // "HTTP_500".
            if (status !in 200..299) throw ApiFailure(json.optString("code", "HTTP_$status"), requestId, status)
            // A 2xx response without a "data" object is an INVALID_RESPONSE failure.
            return json.optJSONObject("data") ?: throw ApiFailure("INVALID_RESPONSE", requestId, status)
        } finally { connection.disconnect() }
    }

    /**
     * Form encoding, so a space becomes "+".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * A missing id, title or coverUrl throws JSONException. The genre names are joined with a
     * middle dot. The synopsis has its HTML stripped, non-breaking spaces turned into spaces and
     * whitespace collapsed, so "<p>A&nbsp;&nbsp;B</p>" becomes "A B".
     */
    private fun JSONObject.toSeries() = Series(
        id = getString("id"), title = getString("title"), coverUrl = getString("coverUrl"),
        genres = optJSONArray("genres")?.let { list -> (0 until list.length()).joinToString(" \u00b7 ") { list.optString(it) } }.orEmpty(),
        status = optString("status"), episodeCount = optInt("episodeCount"),
        rightsStatus = optString("rightsStatus", "unavailable"),
        synopsis = if (isNull("synopsis")) "" else Html.fromHtml(optString("synopsis"), 0).toString().replace('\u00a0', ' ').replace(Regex("\\s+"), " ").trim(),
        year = if (isNull("year")) null else optInt("year"),
        episodes = optJSONArray("episodes")?.let { array ->
            (0 until array.length()).mapNotNull { index -> array.optJSONObject(index)?.run {
                // Defaults come from the array position, so the third entry without a number
                // becomes 3. Non-object entries are skipped but still count as positions.
                Episode(getString("id"), optInt("number", index + 1), optString("title", "第 ${index + 1} 集"),
                    optBoolean("playable"), optLong("durationMs"), if (isNull("unavailableReason")) null else optString("unavailableReason"))
            } }
        }.orEmpty()
    )

    /**
     * Non-object items are dropped, but an object missing a required key throws and fails the
     * whole list.
     */
    private fun JSONArray.toSeriesList(): List<Series> = (0 until length()).mapNotNull { optJSONObject(it)?.toSeries() }
    /**
     * A null or blank nextCursor becomes null, meaning no further page. totalApprox is null only
     * when its key is absent.
     */
    private fun JSONObject.toPage() = Page(
        optJSONArray("items")?.toSeriesList().orEmpty(), if (isNull("nextCursor")) null else optString("nextCursor").takeIf { it.isNotBlank() },
        if (has("totalApprox")) optInt("totalApprox") else null
    )

    /**
     * The page size is fixed at 20, and the cursor is appended only when given.
     */
    suspend fun home(cursor: String? = null): Home {
        val query = cursor?.let { "&cursor=${encode(it)}" }.orEmpty()
        val data = request("home?pageSize=20$query")
        return Home(
            featured = data.optJSONArray("featured")?.toSeriesList().orEmpty(),
            recommendations = data.optJSONArray("recommendations")?.toSeriesList().orEmpty(),
            nextCursor = if (data.isNull("nextCursor")) null else data.optString("nextCursor").takeIf { it.isNotBlank() }
        )
    }
    /**
     * A genre object missing id or name throws JSONException.
     */
    suspend fun genres() = request("genres").optJSONArray("items")?.let { array ->
        (0 until array.length()).mapNotNull { array.optJSONObject(it)?.run { Genre(getString("id"), getString("name")) } }
    }.orEmpty()
    /**
     * Sorted by latest. The genreId and cursor parameters are added only when non-null.
     */
    suspend fun series(genre: String? = null, cursor: String? = null) = request("series?pageSize=20&sort=latest${genre?.let { "&genreId=${encode(it)}" }.orEmpty()}${cursor?.let { "&cursor=${encode(it)}" }.orEmpty()}").toPage()
    /**
     * updatedAt is required. Items without a "series" object are skipped.
     */
    suspend fun rankings(type: String) = request("rankings?type=${encode(type)}").let { data ->
        Ranking(data.getString("updatedAt"), data.optJSONArray("items")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it)?.optJSONObject("series")?.toSeries() }
        }.orEmpty())
    }
    /**
     * Returns only the first page's items. rank does the same with the "hot" ranking.
     */
    suspend fun short(): List<Series> = series("short_drama").items
    suspend fun rank(): List<Series> = rankings("hot").items
    suspend fun search(query: String, cursor: String? = null) = request("search?q=${encode(query)}&pageSize=20${cursor?.let { "&cursor=${encode(it)}" }.orEmpty()}").toPage()
    /**
     * Missing or blank suggestion texts are dropped.
     */
    suspend fun suggestions(query: String) = request("search/suggest?q=${encode(query)}").optJSONArray("suggestions")?.let { array ->
        (0 until array.length()).mapNotNull { array.optJSONObject(it)?.optString("text")?.takeIf(String::isNotBlank) }
    }.orEmpty()
    /** Empties the app's cache folder and the cover cache; favourites, history and the local index stay. */
    suspend fun clearCache() = withContext(Dispatchers.IO) {
        // Deletes the folder's contents but keeps the folder itself.
        cacheDir?.listFiles()?.forEach { it.deleteRecursively() }
        clearCoverCache()
    }
    suspend fun detail(id: String): Series = request("series/${encode(id)}").toSeries()
    /**
     * The request is a POST exactly when a body is given, so account writes are never retried
     * while reads get the GET retry.
     */
    suspend fun accountRequest(path: String, body: Any? = null, tokenOverride: String? = accounts?.token): JSONObject = request(path, body, body != null, tokenOverride)

    suspend fun playback(seriesId: String, episodeId: String, quality: String = "auto", casting: Boolean = false, clientViewId: String? = null): PlaybackSession {
        // The token from ensure authenticates the request and is stored as ownerToken, which is
        // null when there is none.
        val sessionToken = accounts?.ensure()
        val json = JSONObject()
            .put("seriesId", seriesId)
            .put("episodeId", episodeId)
            .put("preferredQuality", quality)
        if (casting) json.put("playbackDevice", "dlna")
        // clientViewId is sent only alongside a session token.
        if (clientViewId != null && sessionToken != null) json.put("clientViewId", clientViewId)
        return request("playback-sessions", json, true, sessionToken)
            .toPlaybackSession()
            .copy(ownerToken = sessionToken)
    }

    /**
     * Sends an empty object authenticated with the default accounts token, not the session's
     * ownerToken.
     */
    suspend fun refresh(sessionId: String): PlaybackSession = request("playback-sessions/${encode(sessionId)}/refresh", JSONObject(), true).toPlaybackSession()

    private fun JSONObject.toPlaybackSession(): PlaybackSession {
        var manifest = getString("manifestUrl")
        // The URL is routed before validation, so the https and host check applies to the routed
        // URL.
        manifest = routePlaybackUrl(manifest, baseUrl)
        val uri = Uri.parse(manifest)
        if (uri.scheme != "https" || uri.host.isNullOrBlank()) {
            throw ApiFailure("INVALID_PLAYBACK_URL", null)
        }
        // Strict parsing: a missing qualities array, id or label throws JSONException.
        val qualities = getJSONArray("qualities").let { array ->
            (0 until array.length()).map {
                array.getJSONObject(it).run {
                    Quality(
                        id = getString("id"),
                        label = getString("label")
                    )
                }
            }
        }
        val defaultQuality = getString("defaultQuality")
        // The advertised default must match one of the listed quality ids.
        if (qualities.none { it.id == defaultQuality }) {
            throw ApiFailure("INVALID_RESPONSE", null)
        }
        return PlaybackSession(
            manifestUrl = manifest,
            sessionId = getString("sessionId"),
            expiresAt = Instant.parse(getString("expiresAt")),
            qualities = qualities,
            defaultQuality = defaultQuality,
            viewingId = optString("viewingId").takeUnless { it.isBlank() || it == "null" }
        )
    }

    /**
     * Returns a MIME type for the player, or null when the second probe cannot tell.
     */
    suspend fun mediaMimeType(manifestUrl: String): String? = withContext(Dispatchers.IO) {
        var mediaUrl = manifestUrl
        // Probe without following redirects so a 307 target can be validated first.
        val probe = (URL(mediaUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "HEAD"
            instanceFollowRedirects = false
            connectTimeout = 8_000
            readTimeout = 8_000
            useCaches = false
        }
        try {
            val status = probe.responseCode
            // Branch order matters. 410 and 403 get specific codes, other non-2xx statuses except
            // 307 fail as HTTP_status, so a 302 fails as HTTP_302 because redirects are not
            // followed here.
            when {
                status == 410 -> throw ApiFailure(
                    "PLAYBACK_TOKEN_EXPIRED",
                    probe.getHeaderField("X-Request-Id"),
                    status
                )
                status == 403 -> throw ApiFailure(
                    "RIGHTS_EXPIRED",
                    probe.getHeaderField("X-Request-Id"),
                    status
                )
                status !in 200..299 && status != 307 -> throw ApiFailure(
                    "HTTP_$status",
                    probe.getHeaderField("X-Request-Id"),
                    status
                )
                // A relative Location fails the scheme check below with INVALID_PLAYBACK_URL.
                status == 307 -> {
                    val location = probe.getHeaderField("Location")
                        ?: throw ApiFailure("INVALID_RESPONSE", probe.getHeaderField("X-Request-Id"))
                    mediaUrl = location
                }
            }
        } finally {
            probe.disconnect()
        }
        // Validates either the original URL (on 2xx) or the 307 target.
        val mediaUri = Uri.parse(mediaUrl)
        if (mediaUri.scheme != "https" || mediaUri.host.isNullOrBlank()) {
            throw ApiFailure("INVALID_PLAYBACK_URL", null)
        }

        // Only the path is examined, case-folded, so ".../Index.M3U8?t=1" maps to the HLS type.
        val path = mediaUri.path.orEmpty().lowercase(Locale.ROOT)
        return@withContext when {
            path.endsWith(".m3u8") -> "application/x-mpegURL"
            path.endsWith(".mp4") -> "video/mp4"
            else -> {
                // A second HEAD is made only when the extension gives no answer.
                val connection = (URL(mediaUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "HEAD"
                    connectTimeout = 8_000
                    readTimeout = 8_000
                    useCaches = false
                }
                try {
                    // Parameters after ';' are dropped, so "Application/X-MpegURL; charset=utf-8"
                    // still matches.
                    when (connection.contentType?.substringBefore(';')?.lowercase(Locale.ROOT)) {
                        "application/vnd.apple.mpegurl", "application/x-mpegurl",
                        "audio/mpegurl" -> "application/x-mpegURL"
                        "video/mp4", "application/mp4" -> "video/mp4"
                        else -> null
                    }
                } catch (_: Exception) {
                    // Any failure in this second probe yields null, unlike the first probe, whose
                    // errors propagate.
                    null
                } finally {
                    connection.disconnect()
                }
            }
        }
    }
}
