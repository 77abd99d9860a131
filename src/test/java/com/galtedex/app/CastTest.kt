/*
 * Runs CastController end to end against a local DlnaRendererStub on a Wi-Fi network registered
 * with Robolectric's ConnectivityManager shadow. setUp starts the renderer, sets the "yue.ssdp"
 * property to its SSDP address, adds the Wi-Fi network and then builds a new controller; tearDown
 * closes the controller before stopping the renderer. Most tests go through cast(), which finds
 * the single renderer, loads the series from the real YueApi, runs startCast on MainScope and
 * waits for the controller's first poll. await keeps the main looper moving while it waits, so
 * MainScope coroutines can progress. Each test then compares controller.state with the renderer's
 * own transport state, position, volume and received actions.
 */
package com.galtedex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.DlnaRendererStub

/** Casting through CastController, the real YueApi and the renderer stand-in on a Wi-Fi network the host gives. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CastTest {
    /**
     * Reading StandIns.backend once, before any test of the class, runs its initialisation before
     * setUp and before the lazy api below asks for apiBase().
     */
    companion object { @BeforeClass @JvmStatic fun standIns() { StandIns.backend } }

    /**
     * The rule owns no activity; only sheetOpensAndListsTheRenderer builds one, and
     * compose.waitUntil searches that activity's content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Both lateinit fields are set again in setUp for every test, so no renderer or controller
     * carries over from one test to the next.
     */
    private lateinit var renderer: DlnaRendererStub
    private lateinit var controller: CastController
    /**
     * Lazy, so YueApi is only built when a test first uses it, on the application's cache folder.
     */
    private val api by lazy { YueApi(StandIns.backend.apiBase(), context.cacheDir) }
    /**
     * Also lazy. cast() hands this store to startCast, and progressIsSavedFromTheRenderersPosition
     * reads the saved history back from it.
     */
    private val store by lazy { LocalStore(context) }

    @Before fun setUp() {
        renderer = DlnaRendererStub.start()
        System.setProperty("yue.ssdp", renderer.ssdpAddress())
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // The network is registered as a connected TYPE_WIFI network and given TRANSPORT_WIFI
        // capabilities, so ConnectivityManager reports a Wi-Fi link under Robolectric.
        val wifi = ShadowNetwork.newInstance(7)
        shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(connectivity).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        // The controller is built last, after the renderer, the property and the network all
        // exist.
        controller = CastController(context)
    }

    /**
     * Some tests have already stopped the renderer and reused its port. runCatching keeps a second
     * stop from failing the teardown.
     */
    @After fun tearDown() { controller.close(); runCatching { renderer.stop() } }

    /**
     * Loops until done() is true. Each round first fails through check, with the controller's
     * current state in the message, once timeoutMs has passed (20 s by default). It then idles the
     * main looper for 100 ms of looper time so queued main-thread work and delays run, and sleeps
     * 10 ms of real time so the renderer and socket threads can progress.
     */
    private fun await(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${controller.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * single() throws if discovery found no device or more than one, so every caller works with
     * exactly this test's renderer.
     */
    private fun found(): DlnaDevice {
        controller.discover()
        await("the renderer") { controller.state.value.devices.isNotEmpty() }
        return controller.state.value.devices.single()
    }

    /**
     * Keeps what the test methods need after casting: the target and media key for asserts and
     * saveProgress, and the player and telemetry that startCast was given.
     */
    private class Cast(val target: PlayTarget, val mediaKey: String, val player: ExoPlayer, val telemetry: PlaybackTelemetry)

    /** Casts episode 2 of ser_s01 the way the player does, through startCast. */
    private fun cast(): Cast {
        val device = found()
        /**
         * detail is a suspend call, so it is run blocking. episodes[1] is the second episode.
         */
        val series = kotlinx.coroutines.runBlocking { api.detail("ser_s01") }
        val target = PlayTarget(series = series, episode = series.episodes[1])
        /**
         * The media key takes the form "online:<series id>:<episode id>", which is the form
         * CoreTest also expects for history keys. The telemetry lambda ignores all eight
         * arguments.
         */
        val cast = Cast(target, "online:${series.id}:${target.episode?.id}", ExoPlayer.Builder(context).build(),
            PlaybackTelemetry { _, _, _, _, _, _, _, _ -> })
        /**
         * createUnsafe builds a registry that skips its main-thread checks. Setting it to RESUMED
         * gives startCast an owner in the resumed state.
         */
        val owner = object : LifecycleOwner { override val lifecycle = LifecycleRegistry.createUnsafe(this) }
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        var connected: Boolean? = null
        /**
         * MainScope dispatches on the main looper, and that looper only runs while await idles it.
         */
        MainScope().launch {
            connected = startCast(cast.player, controller, cast.telemetry, api, target, owner, cast.mediaKey, store, series.title,
                mutableStateOf(false), "auto", mutableStateOf(null), mutableStateOf(false), device, 0L, target.episode!!.durationMs)
        }
        await("the cast") { connected != null }
        assertEquals(true, connected)
        /**
         * Waiting for a polled position and volume means every test begins with both known.
         * volume() compares them straight away.
         */
        await("the first poll") { controller.state.value.hasPosition && controller.state.value.volume != null }
        return cast
    }

    @Test fun sheetOpensAndListsTheRenderer() {
        // Builds a plain ComponentActivity and composes CastSheet with the controller state
        // collected from its StateFlow, so the sheet redraws as discovery adds devices.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val state by controller.state.collectAsState()
            CastSheet(controller, state, false, {}, {}, { _, _, _ -> }) {}
        }
        // The renderer's name appears in the sheet only once discovery has added the device and
        // the state has recomposed.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(renderer.name()).fetchSemanticsNodes().isNotEmpty() }
        // The device's control URL has to point at the loopback renderer over plain http.
        assertTrue(controller.state.value.devices.single().transport.control.toString().startsWith("http://127.0.0.1:"))
    }

    @Test fun castingAsksForADlnaSessionAndTheRendererPlaysIt() {
        val cast = cast()
        // The backend records which device each playback session was requested for, and the latest
        // one has to be "dlna".
        assertEquals("dlna", StandIns.backend.playbackDevices().last())
        // The renderer must have been given a media URL under the API base, not a local file.
        assertTrue(renderer.currentUri().startsWith(StandIns.backend.apiBase() + "/v1/media/"))
        assertEquals("PLAYING", renderer.transportState())
        assertEquals(cast.mediaKey, controller.state.value.mediaKey)
    }

    @Test fun pauseAndResume() {
        cast()
        // toggle flips between pause and play. The wait also needs busy to clear, so the check on
        // playing reads the settled state.
        controller.toggle()
        await("pause") { renderer.transportState() == "PAUSED_PLAYBACK" && !controller.state.value.busy }
        assertFalse(controller.state.value.playing)
        controller.toggle()
        await("resume") { renderer.transportState() == "PLAYING" && controller.state.value.playing }
    }

    @Test fun seek() {
        cast()
        controller.seek(95_000)
        await("seek") { !controller.state.value.busy }
        assertTrue(renderer.positionMs() >= 95_000)
        // The controller learns the new position only from a later poll, so this waits separately
        // from the renderer check.
        await("the polled position") { controller.state.value.position >= 95_000 }
    }

    @Test fun volume() {
        cast()
        // Right after cast() the polled volume must already match what the renderer reports.
        assertEquals(renderer.volume(), controller.state.value.volume)
        controller.volume(55)
        await("volume") { !controller.state.value.busy }
        assertEquals(55, renderer.volume())
        assertEquals(55, controller.state.value.volume)
    }

    @Test fun progressIsSavedFromTheRenderersPosition() {
        val cast = cast()
        controller.seek(120_000)
        // A strictly greater position proves a poll happened after the seek. For example, a poll
        // at 121_000 passes, while a stale 120_000 keeps the wait going.
        await("the polled position") { controller.state.value.position > 120_000 }
        saveProgress(controller, cast.mediaKey, cast.player, cast.telemetry, store, cast.target, "t", mutableStateOf(true))
        val saved = store.histories().first { it.mediaKey == cast.mediaKey }
        // The saved position equals the controller's polled position. Its upper bound is the
        // renderer's current position, which can only have moved forward since that poll.
        assertEquals(controller.state.value.position, saved.positionMs)
        assertTrue(saved.positionMs in 120_001..renderer.positionMs())
    }

    @Test fun endCastingReturnsAtTheRenderersPosition() {
        cast()
        controller.seek(200_000)
        await("seek") { !controller.state.value.busy }
        var position: Long? = null
        // With force = false, disconnect returns the position it ends at, which must be past the
        // 200_000 seek.
        MainScope().launch { position = controller.disconnect(force = false) }
        await("disconnect") { position != null }
        assertTrue(position!! >= 200_000)
        assertEquals("STOPPED", renderer.transportState())
        // The connected device is cleared, but the discovered list still holds the renderer.
        assertEquals(null, controller.state.value.device)
        assertEquals(1, controller.state.value.devices.size)
    }

    @Test fun aSwitchThatFailsBeforeTheTvEndsTheScanAndKeepsTheSession() {
        cast()
        val device = controller.state.value.devices.single()
        // A scan is started so the test can check that the failed switch ends it.
        controller.discover()
        assertTrue(controller.state.value.scanning)
        var switched: Boolean? = null
        // The block passed to connect throws an IOException, so this switch fails before the
        // renderer is reached.
        MainScope().launch { switched = controller.connect(device, 0L, 1_000L) { throw java.io.IOException() } }
        await("the failed switch") { switched != null }
        assertEquals(false, switched)
        // After the failure, connect returns false, the existing session's device stays connected
        // and the scan is no longer running.
        assertEquals(device, controller.state.value.device)
        assertFalse(controller.state.value.scanning)
        // A new scan has to complete afterwards, which shows that discovery still works.
        controller.discover()
        await("a new scan") { controller.state.value.devices.isNotEmpty() && !controller.state.value.scanning }
    }

    @Test fun aCancelledDisconnectLeavesTheControllerUsable() {
        cast()
        // The TV stops answering: its port takes connections and never replies, so a poll hangs.
        val port = URI(renderer.location()).port
        renderer.stop()
        // Binds the renderer's old port on loopback with a backlog of 50.
        val silent = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        val held = CopyOnWriteArrayList<Socket>()
        // The loop ends when accept throws after silent.close(), because runCatching then yields
        // null and the elvis operator breaks. Keeping every accepted socket in held leaves each
        // connection open and unanswered.
        thread(isDaemon = true) { while (true) held += runCatching { silent.accept() }.getOrNull() ?: break }
        // A held socket means a poll is now stuck waiting for a reply.
        await("a hanging poll") { held.isNotEmpty() }
        val disconnecting = MainScope().launch { controller.disconnect() }
        // Waiting for busy makes sure the disconnect is in progress before it is cancelled.
        await("the disconnect to start") { controller.state.value.busy }
        disconnecting.cancel()
        // This allows 30 s, longer than the default, for the cancelled disconnect to finish while
        // the poll still hangs.
        await("the cancelled disconnect", 30_000) { disconnecting.isCompleted }
        // After cancellation the controller must not be left marked busy.
        assertFalse(controller.state.value.busy)
        silent.close()
    }

    @Test fun onlyDisconnectLeavesTheRendererPlaying() {
        cast()
        var position: Long? = null
        // With force = true, the controller drops the session without stopping playback on the
        // renderer.
        MainScope().launch { position = controller.disconnect(force = true) }
        await("disconnect") { position != null }
        assertEquals(null, controller.state.value.device)
        assertEquals("PLAYING", renderer.transportState())
        // The renderer's action log must never have received a Stop.
        assertFalse(renderer.actions().contains("Stop"))
    }

    @Test fun unreachableRendererIsReportedAfterThreeFailedPolls() {
        cast()
        // The renderer goes away; whatever then answers on its port hangs up at once, and each poll is counted.
        val port = URI(renderer.location()).port
        renderer.stop()
        val dead = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        val polls = AtomicInteger()
        // Each accepted connection is closed at once, so every poll fails fast and is counted. The
        // loop ends when dead.close() makes accept throw.
        thread(isDaemon = true) { while (runCatching { dead.accept().close() }.isSuccess) polls.incrementAndGet() }
        await("two failed polls") { polls.get() >= 2 }
        // Two failed polls are not yet enough to mark the renderer unreachable.
        assertFalse(controller.state.value.unreachable)
        await("unreachable") { controller.state.value.unreachable }
        // Exactly 3 connections have been counted when unreachable turns true, so the flag flips
        // on the third failed poll.
        assertEquals(3, polls.get())
        // Checks the exact user-facing error text that the controller sets.
        assertEquals("与电视的连接中断，正在尝试恢复。电视可能仍在播放。", controller.state.value.error)
        dead.close()
    }
}
