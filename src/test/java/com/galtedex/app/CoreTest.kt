/*
 * Exercises YueApi, AccountManager and LocalStore directly under Robolectric, without UI, against
 * StandIns.backend, with suspend calls wrapped in runBlocking. The backend's controls (failNext,
 * setRateLimit, setRights, expireMediaLinks, setActivityStatus) set up each condition. Its records
 * (requests, events, playbackReports, lastSmsCode) show what actually reached it. failure() turns
 * an expected ApiFailure into a value, so code, status and retryAfterSeconds can be asserted. The
 * backend is shared by every test in the process, so tests that change its rights or rate limit
 * set them back before finishing.
 */
package com.galtedex.app

import androidx.test.core.app.ApplicationProvider
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** The core jobs through YueApi, AccountManager and LocalStore against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CoreTest {
    /**
     * This is one shared object, so state a test changes here is seen by later tests unless it is
     * restored.
     */
    private val backend = StandIns.backend

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit creates a new instance for each test, so every test gets its own YueApi on the same
     * cache folder.
     */
    private val api = YueApi(backend.apiBase(), context.cacheDir)

    /**
     * Consent comes first because playback is refused with PRIVACY_REQUIRED without it, as
     * playbackNeedsConsentAndHttpsBase shows.
     */
    private fun consentedAccounts() = AccountManager(context, api).also { it.acceptPrivacy() }

    /**
     * Polls every 50 ms for up to 5 s and then simply returns without failing; the assertion that
     * follows reports a miss.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    /**
     * Returns the caught ApiFailure, and lets any other exception propagate. If the block
     * succeeds, fail throws. The throw after it only gives the function a path that returns no
     * value.
     */
    private suspend fun <T> failure(block: suspend () -> T): ApiFailure {
        try { block() } catch (error: ApiFailure) { return error }
        fail("expected an ApiFailure"); throw AssertionError()
    }

    @Test fun catalogueDetailAndPaging() = runBlocking {
        val home = api.home()
        assertTrue(home.featured.isNotEmpty())
        // The first page must carry a cursor, and the page it leads to must share no
        // recommendation with the first.
        val next = api.home(requireNotNull(home.nextCursor))
        assertTrue(next.recommendations.none { it in home.recommendations })
        // Every item from short() must also appear in the series list for the short_drama genre.
        assertTrue(api.short().isNotEmpty() && api.short().all { it.id in api.series("short_drama").items.map(Series::id) })
        assertTrue(api.rank().isNotEmpty())
        assertTrue(api.genres().any { it.id == "short_drama" })
        val detail = api.detail("ser_s01")
        assertEquals("逆光而行", detail.title)
        assertEquals(8, detail.episodes.size)
        assertEquals(1, detail.episodes.first().number)
        // An unknown id has to fail with the code SERIES_NOT_FOUND instead of returning an empty
        // detail.
        assertEquals("SERIES_NOT_FOUND", failure { api.detail("missing") }.code)
    }

    @Test fun searchMatchesTitles() = runBlocking {
        val found = api.search("长安").items
        assertTrue(found.isNotEmpty() && found.all { "长安" in it.title })
        assertTrue(api.suggestions("长").contains("长安小厨娘"))
    }

    @Test fun guestSmsLoginCloudHistoryLogout() = runBlocking {
        val accounts = consentedAccounts()
        val guest = accounts.ensure()
        assertFalse(accounts.state.value.loggedIn)
        val challenge = accounts.sendCode("13800138000")
        val code = backend.lastSmsCode("13800138000")
        // The wrong code is picked so that it always differs from the real one: "111111" when the
        // real code is "000000", and "000000" otherwise.
        assertEquals("OTP_INVALID", failure { accounts.login("13800138000", if (code == "000000") "111111" else "000000", challenge) }.code)
        accounts.login("13800138000", code, challenge)
        assertTrue(accounts.state.value.loggedIn)
        // After login the state shows the phone number masked to its first 3 and last 4 digits.
        assertEquals("138****8000", accounts.state.value.phone)

        val session = api.playback("ser_s03", "ep_s03_02")
        // The playback report is sent in the background, so the test waits until the backend has
        // recorded it before reading the cloud history.
        accounts.playback(requireNotNull(session.viewingId), 1, 4_000, 4_000, 10_000, false, session.ownerToken, System.currentTimeMillis())
        waitFor { backend.playbackReports().isNotEmpty() }
        val cloud = accounts.cloudHistory().single()
        assertEquals("online:ser_s03:ep_s03_02", cloud.mediaKey)
        assertNull(cloud.localUri)
        // A cloud entry built from an online episode carries no local URI and keeps the reported
        // 4_000 ms position.
        assertEquals(4_000, cloud.positionMs)

        accounts.logout()
        assertFalse(accounts.state.value.loggedIn)
        assertEquals(guest, accounts.token)
        // The owner token from the logged-in session must be rejected with 401 once the account
        // has logged out.
        assertEquals(401, failure { api.accountRequest("me/history?offset=0", tokenOverride = session.ownerToken) }.status)
    }

    @Test fun playbackProbeAndRenewalAfterExpiry() = runBlocking {
        consentedAccounts()
        val session = api.playback("ser_s01", "ep_s01_01")
        assertTrue(session.qualities.any { it.id == session.defaultQuality })
        // mediaMimeType probes the manifest URL. The MP4 series and the HLS series (ser_s02) must
        // each report their own MIME type.
        assertEquals("video/mp4", api.mediaMimeType(session.manifestUrl))
        assertEquals("application/x-mpegURL", api.mediaMimeType(api.playback("ser_s02", "ep_s02_01").manifestUrl))
        backend.expireMediaLinks()
        // Once the media links expire, the old manifest fails with PLAYBACK_TOKEN_EXPIRED, and
        // refresh with the session id returns a working one.
        assertEquals("PLAYBACK_TOKEN_EXPIRED", failure { api.mediaMimeType(session.manifestUrl) }.code)
        val renewed = api.refresh(session.sessionId)
        assertEquals("video/mp4", api.mediaMimeType(renewed.manifestUrl))
        backend.setRights("ser_s04", "expired")
        assertEquals("RIGHTS_EXPIRED", failure { api.playback("ser_s04", "ep_s04_01") }.code)
        // Rights are set back to playable so later tests can still play ser_s04.
        backend.setRights("ser_s04", "playable")
    }

    @Test fun playbackNeedsConsentAndHttpsBase() = runBlocking {
        // Building AccountManager without acceptPrivacy leaves consent missing for the api.
        AccountManager(context, api)
        assertEquals("PRIVACY_REQUIRED", failure { api.playback("ser_s01", "ep_s01_01") }.code)
        // A base URL that is plain http is refused with API_NOT_CONFIGURED.
        assertEquals("API_NOT_CONFIGURED", failure { YueApi("http://127.0.0.1:1/api").home() }.code)
    }

    @Test fun rateLimitBlocksTheRouteLocally() = runBlocking {
        backend.setRateLimit(1, 2)
        try {
            // Two calls, so that one of them shares a second with the next even across a second's boundary.
            repeat(2) { runCatching { api.genres() } }
            val limited = failure { api.genres() }
            // The limited answer must carry the retry delay of 2 s.
            assertEquals("RATE_LIMITED", limited.code)
            assertEquals(2, limited.retryAfterSeconds)
            val sent = backend.requests().size
            assertEquals("RATE_LIMITED", failure { api.genres() }.code)
            // The request count does not change, which shows the second limited call was refused
            // locally without reaching the backend.
            assertEquals(sent, backend.requests().size)
        } finally { backend.setRateLimit(100, 1) }
    }

    @Test fun gatewayErrorPagesStillRateLimitAndReplaceTheRejectedGuest() = runBlocking {
        val accounts = consentedAccounts()
        val guest = accounts.ensure()
        // The 429 is sent with no error code, the way a gateway's error page would be.
        backend.failNext("genres", 429, null, 1)
        val limited = failure { api.genres() }
        assertEquals("RATE_LIMITED" to 1, limited.code to limited.retryAfterSeconds)
        val sent = backend.requests().size
        assertEquals("RATE_LIMITED", failure { api.genres() }.code)
        assertEquals(sent, backend.requests().size)
        backend.failNext("search", 401, null, 1)
        assertEquals(401, failure { api.search("长安") }.status)
        // A 401 makes the api drop the guest token, so ensure() hands out a different guest.
        assertNotEquals(guest, accounts.ensure())
    }

    @Test fun outboxUploadsKeepsAndDrops() = runBlocking {
        val accounts = consentedAccounts()
        accounts.ensure()
        fun sent(action: String) = backend.events().any { it["action"] == action }
        // Queuing an event triggers an upload attempt. The helper waits for the backend to record
        // a new request, so a later check sees the result of that attempt.
        fun queue(action: String) { val before = backend.requests().size; accounts.event(action); waitFor { backend.requests().size > before } }
        backend.setActivityStatus(503)
        queue("kept_while_down")
        // While the backend answers 503, the event is kept in the outbox instead of being sent.
        assertFalse(sent("kept_while_down"))
        backend.setActivityStatus(0)
        // Once the status is back to normal, flush sends the event that was kept.
        accounts.flush()
        assertTrue(sent("kept_while_down"))
        backend.setActivityStatus(400)
        queue("rejected")
        backend.setActivityStatus(0)
        queue("after_rejection")
        accounts.flush()
        assertTrue(sent("after_rejection"))
        // A 400 answer drops the event for good, and the events queued after it are still
        // delivered.
        assertFalse(sent("rejected"))
        // Writes a row whose body is not valid straight into the outbox table of
        // activity_queue.db, ahead of the next event.
        SQLiteDatabase.openDatabase(context.getDatabasePath("activity_queue.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.insert("outbox", null, ContentValues().apply { put("body", "unreadable"); put("created_at", System.currentTimeMillis()) })
        }
        queue("behind_an_unreadable_row")
        // The unreadable row must not block the queue, so the event queued after it is still sent.
        assertTrue(sent("behind_an_unreadable_row"))
    }

    @Test fun localMediaHistoryAndFavourites() {
        val store = LocalStore(context)
        val operations = mutableListOf<String>()
        store.onOperation = { name, _ -> operations += name }
        store.addLocal("content://videos/1", "海边.mp4", "video/mp4")
        store.saveProgress("local:content://videos/1", null, null, "content://videos/1", "海边.mp4", 30_000, 90_000, false)
        assertEquals(30_000, store.localVideos().single().positionMs)
        store.saveProgress("online:ser_s01:ep_s01_02", "ser_s01", "ep_s01_02", null, "逆光而行 · 第 2 集", 5_000, 10_000, false)
        val series = Series("ser_s01", "逆光而行", "", "", "", 2, "playable",
            episodes = listOf(Episode("ep_s01_01", 1, "1", true, 10_000, null), Episode("ep_s01_02", 2, "2", true, 10_000, null)))
        // With episode 2 in the history, chooseStartEpisode picks that episode, with the flag set
        // to true.
        assertEquals(EpisodeChoice(series.episodes[1], true), chooseStartEpisode(series, store.histories()))
        store.removeLocal("content://videos/1")
        assertTrue(store.localVideos().isEmpty())
        // Removing the local video also removes its history entry, which leaves only the online
        // one.
        assertEquals(listOf("online:ser_s01:ep_s01_02"), store.histories().map { it.mediaKey })
        // toggleFavorite returns the new state: true when the series is added and false when it is
        // removed again.
        assertTrue(store.toggleFavorite("ser_s01", "逆光而行"))
        assertEquals(listOf("ser_s01" to "逆光而行"), store.favorites())
        assertFalse(store.toggleFavorite("ser_s01", "逆光而行"))
        // The 2 ms pause gives each search a distinct time. Of the 12 searches, only the 10 newest
        // are kept, newest first, so q11 down to q2.
        repeat(12) { store.rememberSearch("q$it"); Thread.sleep(2) }
        assertEquals((11 downTo 2).map { "q$it" }, store.searches())
        // saveProgress and rememberSearch report no operation. Only import, remove and the two
        // favourite changes do.
        assertEquals(listOf("local_import", "local_remove", "favorite_add", "favorite_remove"), operations)
    }

    @Test fun clearCacheEmptiesTheCacheFolder() = runBlocking {
        File(context.cacheDir, "segment.ts").writeText("x")
        api.clearCache()
        // clearCache must delete everything in the cache folder, including files the api did not
        // write itself.
        assertTrue(context.cacheDir.listFiles().orEmpty().isEmpty())
    }
}
