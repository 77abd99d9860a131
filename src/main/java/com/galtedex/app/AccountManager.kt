/*
 * Keeps one guest or member credential for the device and publishes the signed-in user as a state
 * flow. The credential is stored encrypted through the vault in preferences, and ensure loads or
 * replaces it under one mutex. Activity events and playback reports are encrypted into a local
 * SQLite outbox, each with the token to send it under. flush uploads the rows oldest first under a
 * separate lock. A loop started in the constructor refreshes the credential and drains the outbox
 * every ten seconds once consent is stored.
 */
package com.galtedex.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class AccountManager(context: Context, private val api: YueApi) {
    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)
    private val vault = TokenVault(context)
    /**
     * The current credential JSON, holding accessToken, expiresAt and user; null means none is
     * loaded. It is volatile so the token getter can read it from any thread without taking the
     * mutex.
     */
    @Volatile private var active: JSONObject? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards loading and replacing the credential; uploadMutex only serializes flush.
     */
    private val mutex = Mutex()
    private val uploadMutex = Mutex()
    /**
     * The autoincrement id gives upload order; body holds the encrypted request and created_at, in
     * epoch milliseconds, drives pruning.
     */
    private val queue =
        object : SQLiteOpenHelper(context, "activity_queue.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) = db.execSQL(
                "CREATE TABLE outbox(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "body TEXT NOT NULL, created_at INTEGER NOT NULL)"
            )

            override fun onUpgrade(
                db: SQLiteDatabase,
                oldVersion: Int,
                newVersion: Int
            ) {
            }
        }

    private val _state =
        MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = _state
    /**
     * A blank accessToken counts as no token.
     */
    val token: String?
        get() = active?.optString("accessToken")?.takeIf { it.isNotBlank() }

    val consented: Boolean
        get() = prefs.getBoolean("privacyAcceptedV1", false)

    init {
        api.accounts = this
        // Each step is wrapped in runCatching, so a failed fetch or upload does not end the loop.
        // Consent is checked on every tick, so uploads begin after acceptPrivacy without a
        // restart.
        scope.launch {
            if (consented) runCatching {
                ensure()
                event("app_open")
            }
            while (isActive) {
                if (consented) runCatching {
                    ensure()
                    flush()
                }
                delay(10_000)
            }
        }
    }

    /**
     * Returns null when the key is absent, or when decryption, parsing or the expiry read throws.
     * It also returns null when the credential expires within 60 s. For example, with expiresAt
     * 12:00:30 and now 11:59:45, now plus 60 s is 12:00:45, so the entry is treated as unusable.
     */
    private fun read(key: String): JSONObject? =
        runCatching {
            prefs.getString(key, null)?.let { value ->
                JSONObject(vault.decrypt(value)).takeIf {
                    Instant.parse(it.getString("expiresAt"))
                        .isAfter(Instant.now().plusSeconds(60))
                }
            }
        }.getOrNull()

    private fun setActive(value: JSONObject) {
        active = value
        val user = value.getJSONObject("user")
        // JSONObject.isNull is true for a missing key as well as JSON null. userId also drops
        // blank strings, while a blank phone is kept.
        _state.value =
            AccountState(
                userId = user.optString("id").takeIf { !user.isNull("id") && it.isNotBlank() },
                phone = user.optString("phone").takeIf { !user.isNull("phone") },
                ready = true
            )
    }

    /**
     * The steps run in order. A credential in memory with more than 60 s left is returned at once.
     * An expired one is passed to expired, which deletes its stored entry. Only after that is
     * consent required. A stored member entry is preferred over a guest entry, and a new guest is
     * requested only when neither is readable.
     */
    suspend fun ensure(): String =
        mutex.withLock {
            val held = active
            held?.optString("accessToken")?.takeIf { it.isNotBlank() }?.let { current ->
                if (Instant.parse(held.getString("expiresAt"))
                        .isAfter(Instant.now().plusSeconds(60))
                ) {
                    // This returns from ensure itself, since withLock is inline, and the lock is
                    // released on the way out.
                    return current
                }
                expired(current)
            }
            if (!consented) throw ApiFailure("PRIVACY_REQUIRED", null)
            val saved = read("member") ?: read("guest")
            if (saved != null) setActive(saved) else {
                val guest = api.accountRequest("auth/guest", JSONObject(), null)
                // The guest is written synchronously before it becomes active, so a restart finds
                // it.
                prefs.edit().putString("guest", vault.encrypt(guest.toString())).commit()
                setActive(guest)
            }
            // Throws if the stored or fetched JSON lacks a non-blank accessToken.
            requireNotNull(token)
        }

    fun acceptPrivacy() {
        // apply updates the in-memory preferences at once, so the ensure launched below already
        // sees consent.
        prefs.edit().putBoolean("privacyAcceptedV1", true).apply()
        scope.launch {
            runCatching {
                ensure()
                event("app_open")
            }
        }
    }

    fun expired(credential: String?) {
        // A credential that is no longer the current one is ignored. A late failure on an old
        // token therefore cannot wipe a newer login.
        if (credential == null || credential != token) return
        // Removes the member or guest entry according to the current login state: only a member
        // credential carries a user id.
        val key = if (state.value.loggedIn) "member" else "guest"
        prefs.edit().remove(key).commit()
        active = null
        _state.value = AccountState()
    }

    suspend fun sendCode(phone: String): String {
        ensure()
        val body = JSONObject().put("phone", phone).put("consent", true)
        // The returned challengeId is what login expects as its challenge argument.
        return api.accountRequest("auth/sms", body).getString("challengeId")
    }

    suspend fun login(phone: String, code: String, challenge: String) {
        ensure()
        val result =
            api.accountRequest(
                "auth/login",
                JSONObject()
                    .put("phone", phone)
                    .put("code", code)
                    .put("challengeId", challenge)
            )
        // The store and the switch happen under the mutex so they cannot interleave with an ensure
        // in progress.
        mutex.withLock {
            prefs.edit().putString("member", vault.encrypt(result.toString())).commit()
            setActive(result)
        }
    }

    suspend fun logout() {
        // The outbox is drained first, so rows already queued upload before the logout request.
        flush()
        api.accountRequest("auth/logout", JSONObject())
        mutex.withLock {
            prefs.edit().remove("member").commit()
            active = null
            _state.value = AccountState()
        }
        // Loads the stored guest entry or requests a new guest, so a token exists again
        // afterwards.
        ensure()
    }

    suspend fun cloudHistory(offset: Int = 0): List<History> {
        ensure()
        val result = api.accountRequest("me/history?offset=$offset")
        val items = result.getJSONArray("items")
        return List(items.length()) { i ->
            val item = items.getJSONObject(i)
            val series = item.text("seriesId")
            val episode = item.text("episodeId")
            // The key joins series and episode, e.g. seriesId s1 and episodeId e2 give
            // online:s1:e2.
            History(
                mediaKey = "online:$series:$episode",
                seriesId = series,
                episodeId = episode,
                localUri = null,
                title = item.text("title"),
                positionMs = item.number("positionMs"),
                durationMs = item.number("durationMs"),
                completed = item.optBoolean("completed"),
                coverUrl = item.text("coverUrl")
            )
        }
    }

    /** Reads the key, falling back to its lowercase spelling. */
    private fun JSONObject.text(key: String) =
        optString(key, optString(key.lowercase()))

    /**
     * Falls back to the lowercase key and yields 0 when neither is present.
     */
    private fun JSONObject.number(key: String) =
        optLong(key, optLong(key.lowercase()))

    fun event(
        action: String,
        screen: String? = null,
        seriesId: String? = null,
        episodeId: String? = null,
        detail: String? = null,
        position: Long = 0L
    ) {
        if (!consented) return
        // The token is captured now, so the event is later sent under the credential active when
        // it happened. A null token makes enqueue call ensure.
        val owner = token
        val event =
            JSONObject()
                .put("eventId", UUID.randomUUID().toString())
                .put("action", action)
                .put("occurredAt", System.currentTimeMillis())
                .put("appVersion", "0.6.1")
                .put("positionMs", position.coerceIn(0, 24 * 3_600_000L))
        screen?.let { event.put("screen", it) }
        seriesId?.let { event.put("seriesId", it) }
        episodeId?.let { event.put("episodeId", it) }
        detail?.let { event.put("detail", it.take(200)) }
        // The event is wrapped in a one-element array, and flush restores it as an array because
        // the text starts with "[".
        enqueue("activity/events", JSONArray().put(event).toString(), owner)
    }

    fun playback(
        viewingId: String,
        sequence: Long,
        watchMs: Long,
        position: Long,
        duration: Long,
        completed: Boolean,
        owner: String?,
        startedAt: Long
    ) {
        // watchMs, positionMs and durationMs are each clamped to between 0 and 24 h, like the
        // event position.
        val body =
            JSONObject()
                .put("viewingId", viewingId)
                .put("startedAt", startedAt)
                .put("occurredAt", System.currentTimeMillis())
                .put("sequence", sequence)
                .put("started", true)
                .put("watchMs", watchMs.coerceIn(0, 24 * 3_600_000L))
                .put("positionMs", position.coerceIn(0, 24 * 3_600_000L))
                .put("durationMs", duration.coerceIn(0, 24 * 3_600_000L))
                .put("completed", completed)
        enqueue("activity/playback", body.toString(), owner)
    }

    /** Stores the request encrypted in the outbox, prunes old rows and tries to upload. */
    private fun enqueue(path: String, payload: String, owner: String?) {
        scope.launch {
            // If no owner was given and ensure fails, for example without consent, nothing is
            // queued.
            val actor = owner ?: runCatching { ensure() }.getOrNull() ?: return@launch
            val item =
                JSONObject().put("path", path).put("payload", payload).put("token", actor)
            queue.writableDatabase.insert(
                "outbox",
                null,
                ContentValues().apply {
                    put("body", vault.encrypt(item.toString()))
                    put("created_at", System.currentTimeMillis())
                }
            )
            // Removes rows older than seven days, and all but the newest 10,000 by id.
            queue.writableDatabase.execSQL(
                "DELETE FROM outbox WHERE created_at < ? OR id NOT IN " +
                    "(SELECT id FROM outbox ORDER BY id DESC LIMIT 10000)",
                arrayOf(System.currentTimeMillis() - 7 * 24 * 3_600_000L)
            )
            // Upload errors are swallowed, and the row stays queued for the next loop tick.
            runCatching { flush() }
        }
    }

    suspend fun flush() {
        // 串行化上传：事件批次与 playback 共用此锁。
        uploadMutex.withLock {
            // Handles at most 100 rows per call, always re-reading the lowest remaining id. The
            // loop returns early when the table is empty.
            repeat(100) {
                val row =
                    queue.readableDatabase.rawQuery(
                        "SELECT id,body FROM outbox ORDER BY id LIMIT 1",
                        null
                    )
                        .use { c -> if (c.moveToFirst()) Pair(c.getLong(0), c.getString(1)) else null }
                        ?: return
                // Separates rows that cannot be decoded from rows that were decoded but whose
                // request then failed.
                var decoded = false
                try {
                    val item = JSONObject(vault.decrypt(row.second))
                    val payloadRaw = item.getString("payload")
                    val payload =
                        if (payloadRaw.startsWith("[")) {
                            JSONArray(payloadRaw)
                        } else {
                            JSONObject(payloadRaw)
                        }
                    decoded = true
                    api.accountRequest(item.getString("path"), payload, item.getString("token"))
                    deleteRow(row.first)
                } catch (error: ApiFailure) {
                    // These statuses drop the row and move on to the next one. Any other
                    // ApiFailure stops the flush and keeps the row for a later retry.
                    if (error.status in setOf(400, 401, 403, 410)) {
                        deleteRow(row.first)
                        return@repeat
                    }
                    return
                } catch (error: Exception) {
                    // A row that no longer decrypts or parses can never be sent: it is dropped so
                    // the rows behind it still upload.
                    if (decoded) return
                    deleteRow(row.first)
                }
            }
        }
    }

    private fun deleteRow(id: Long) {
        queue.writableDatabase.delete("outbox", "id=?", arrayOf(id.toString()))
    }
}
