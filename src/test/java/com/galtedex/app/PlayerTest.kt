/*
 * Exercises the video player under Robolectric, from the series page through PlayerScreen, by
 * checking the player's state, saved history and the backend's request log. open() puts
 * DetailScreen or PlayerScreen into a fresh ComponentActivity depending on the observable target,
 * and the screen callbacks switch target or count backs and reselects. until() drives the main
 * looper on its fake clock until a condition holds, and playing() waits on it until the
 * PlayerView's player is ready and has moved far enough. decoder() registers a host H.264 decoder
 * before each test, and close() tears the activity down afterwards.
 */
package com.galtedex.app

import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The player's jobs, from the series page through PlayerScreen, with real playback of the
 * stand-in's media. The host's part is set up here: an H.264 decoder (Robolectric's codec shadow),
 * and compose effects resumed on the main thread as on a device.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val backend = StandIns.backend
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val api = YueApi(backend.apiBase(), context.cacheDir)
    private val store = LocalStore(context)
    private lateinit var activity: ComponentActivity
    private var screen: ActivityController<ComponentActivity>? = null
    /**
     * Compose state, so any write from a screen callback recomposes the content set in open() and
     * swaps DetailScreen and PlayerScreen.
     */
    private var target by mutableStateOf<PlayTarget?>(null)
    private var backs = 0
    private var reselects = 0
    /**
     * Size of the backend's request log when open() ran, so sessions() and the refresh check count
     * only this test's requests.
     */
    private var requestsBefore = 0

    @Before fun decoder() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/avc") }
        // Advertises a video/avc decoder up to High profile at level 5.1 with flexible YUV420
        // output, so codec lookups for H.264 find a match.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel51 }))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        // Input and output buffers of 200_000 bytes each; the codec copies each input buffer to
        // the output unchanged.
        ShadowMediaCodec.addDecoder("host.avc.decoder", ShadowMediaCodec.CodecConfig(200_000, 200_000) { input, output -> output.put(input) })
    }

    // Leaving the screen releases its player, so no playback outlives the test.
    @After fun close() {
        // The safe calls let tests that never reached open() skip teardown; pause, stop, destroy
        // follow the lifecycle order in reverse.
        screen?.pause()?.stop()?.destroy()
        // Runs main-thread work posted during teardown before the next test starts.
        ShadowLooper.idleMainLooper()
    }

    /** Shows the series page, or the player once a target is chosen, wired as YueApp wires them. */
    private fun open(seriesId: String = "ser_s01", first: PlayTarget? = null) {
        // Set before setContent so the first composition already shows the chosen screen.
        target = first
        requestsBefore = backend.requests().size
        // setup() takes the activity through create, start and resume.
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = screen!!.get()
        activity.setContent {
            val current = target
            // The callback that receives a PlayTarget stores it, so choosing something on the
            // series page opens the player.
            if (current == null) DetailScreen(seriesId, api, Modifier, store, {}, { target = it }, {})
            else PlayerScreen(api, store, current, back = { backs++; target = null }, reselect = { reselects++ }, nextEpisode = { target = it })
        }
    }

    private fun openFirstEpisode() {
        // Fetches the series from the backend, blocking the test thread until it returns.
        val series = runBlocking { api.detail("ser_s01") }
        open(first = PlayTarget(series = series, episode = series.episodes[0]))
    }

    /** Runs the main looper on the fake clock, 100 ms a step, until the condition holds. */
    private fun until(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // The deadline is wall-clock time while the looper runs on a fake clock, so the timeout is
        // 15 real seconds whatever fake time passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Each round lets compose settle, advances the fake clock 100 ms running due tasks,
            // then sleeps 10 real ms so work on other threads can progress.
            rule.waitForIdle()
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        rule.waitForIdle()
    }

    /**
     * Depth-first search that checks the view itself before its children, returning the first
     * match in child order or null.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /**
     * Looks the view up on every access because PlayerScreen may be replaced; throws if there is
     * no PlayerView or it holds no player.
     */
    private val player: Player get() = requireNotNull(find(activity.window.decorView, PlayerView::class.java)?.player)
    private val gestures: PlayerGestureView get() = requireNotNull(find(activity.window.decorView, PlayerGestureView::class.java))
    /**
     * A null uri becomes the text "null", so endsWith checks fail instead of throwing.
     */
    private fun uri() = player.currentMediaItem?.localConfiguration?.uri.toString()
    private fun playing(position: Long = 500) = until {
        // Requires the ready state, active playback and a position of at least the given
        // milliseconds (500 by default); a missing player counts as not yet playing.
        find(activity.window.decorView, PlayerView::class.java)?.player.let { it != null && it.playbackState == Player.STATE_READY && it.isPlaying && it.currentPosition >= position }
    }
    private fun history(key: String) = store.histories().firstOrNull { it.mediaKey == key }
    /**
     * Counts playback-session POSTs since open(); for example two after switching to a second
     * episode.
     */
    private fun sessions() = backend.requests().drop(requestsBefore).count { it == "POST /api/v1/playback-sessions" }

    private fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are both now; meta state 0.
        gestures.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun drag(fromX: Float) {
        val view = gestures
        // fromX is a fraction of the view width; the gesture moves upward from 90% to 30% of the
        // height in two moves, so it raises the value being dragged.
        touch(MotionEvent.ACTION_DOWN, fromX * view.width, view.height * 0.9f)
        touch(MotionEvent.ACTION_MOVE, fromX * view.width, view.height * 0.6f)
        touch(MotionEvent.ACTION_MOVE, fromX * view.width, view.height * 0.3f)
        touch(MotionEvent.ACTION_UP, fromX * view.width, view.height * 0.3f)
        rule.waitForIdle()
    }

    @Test fun seriesStartsAtItsFirstEpisode() {
        open()
        // Waits for the series page to load before clicking its play label.
        until { rule.onAllNodesWithText("播放").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("播放").performClick()
        playing()
        assertEquals("ep_s01_01", target?.episode?.id)
        // The first session's link is expected to end in the auto path.
        assertTrue(uri().endsWith("/auto/video.mp4"))
        rule.onNodeWithText("逆光而行 · 第 1 集").assertExists()
    }

    @Test fun halfWatchedEpisodeResumes() {
        // Progress 6_000 of 10_000 ms, unfinished, so the series page offers to resume episode 3.
        store.saveProgress("online:ser_s02:ep_s02_03", "ser_s02", "ep_s02_03", null, "长安小厨娘", 6_000, 10_000, false)
        open("ser_s02")
        until { rule.onAllNodesWithText("继续播放 第 3 集").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("继续播放 第 3 集").performClick()
        // Waiting for 6_000 ms shows playback restarted from the saved position, not from zero.
        playing(6_000)
        assertEquals("ep_s02_03", target?.episode?.id)
        assertTrue(uri().endsWith("/index.m3u8"))
    }

    @Test fun seriesWithExpiredRightsSaysWhy() {
        open("ser_s08")
        until { rule.onAllNodesWithText("该内容的播放授权已到期。").fetchSemanticsNodes().isNotEmpty() }
        // With expired rights, tapping episode 1 must leave target null, so no player opens.
        rule.onNodeWithText("1").performClick()
        assertEquals(null, target)
    }

    @Test fun anotherEpisodeSavesTheLastOneAndPlays() {
        openFirstEpisode()
        playing(1_000)
        rule.onNodeWithText("2").performClick()
        playing()
        assertEquals("ep_s01_02", target?.episode?.id)
        // One session per episode: the first for episode 1 and a second for episode 2.
        assertEquals(2, sessions())
        val saved = history("online:ser_s01:ep_s01_01")!!
        // Switching away saved episode 1 at or after 1 s and not completed.
        assertTrue(saved.positionMs >= 1_000 && !saved.completed)
    }

    @Test fun qualityChoiceOpensASessionWithThatQuality() {
        openFirstEpisode()
        playing()
        // The quality option may be off screen, so the first scrollable node is scrolled to it
        // first.
        rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("标清 480P"))
        rule.onNodeWithText("标清 480P").performClick()
        until { uri().endsWith("/480p/video.mp4") }
        playing()
        // A quality change opens a second session, and its link ends in the 480p path.
        assertEquals(2, sessions())
    }

    @Test fun speedSheetAndHoldForDouble() {
        openFirstEpisode()
        playing()
        rule.onNodeWithText("倍速").performClick()
        until { rule.onAllNodesWithText("1.5×").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("1.5×").performClick()
        rule.waitForIdle()
        assertEquals(1.5f, player.playbackParameters.speed)
        // The chosen speed is also persisted under the "speed" key of the "playback" preferences.
        assertEquals(1.5f, context.getSharedPreferences("playback", Context.MODE_PRIVATE).getFloat("speed", 1f))
        touch(MotionEvent.ACTION_DOWN, 100f, 50f)
        // Holding the touch for 800 ms of fake time switches to double speed.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        assertEquals(2f, player.playbackParameters.speed)
        rule.onNodeWithText("▶▶  2 倍速播放中").assertExists()
        // Releasing restores the chosen 1.5 speed, not 1.
        touch(MotionEvent.ACTION_UP, 100f, 50f)
        assertEquals(1.5f, player.playbackParameters.speed)
    }

    @Test fun dragSetsBrightnessOnTheLeftAndVolumeOnTheRight() {
        openFirstEpisode()
        playing()
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Muting first makes the rise from the right-hand drag measurable.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        drag(0.25f)
        // A drag in the left quarter sets window brightness above 0.9.
        assertTrue(activity.window.attributes.screenBrightness > 0.9f)
        drag(0.75f)
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2)
    }

    @Test fun fullscreenAndBack() {
        openFirstEpisode()
        playing()
        rule.onNodeWithContentDescription("全屏播放").performClick()
        rule.waitForIdle()
        // Fullscreen asks for sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        // Back leaves fullscreen and returns to portrait without reaching the back callback, so
        // backs stays 0.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        rule.onNodeWithContentDescription("全屏播放").assertExists()
        assertEquals(0, backs)
    }

    @Test fun pauseAndBackSaveThePositionUnfinished() {
        openFirstEpisode()
        playing(1_000)
        rule.onNodeWithContentDescription("暂停").performClick()
        rule.waitForIdle()
        val paused = history("online:ser_s01:ep_s01_01")!!
        // Pausing saves the position at or after 1 s, unfinished.
        assertTrue(paused.positionMs >= 1_000 && !paused.completed)
        rule.onNodeWithContentDescription("播放").performClick()
        // Resumes and waits until playback is 500 ms past the paused position.
        playing(paused.positionMs + 500)
        rule.onNodeWithContentDescription("返回").performClick()
        until { backs == 1 }
        val left = history("online:ser_s01:ep_s01_01")!!
        // Leaving saves a later position than the paused one, still unfinished.
        assertTrue(left.positionMs > paused.positionMs && !left.completed)
    }

    @Test fun endOfEpisodeMovesToTheNext() {
        openFirstEpisode()
        playing()
        // Seeks to 9.5 s; the test expects playback to run on into episode 2 through the
        // nextEpisode callback.
        player.seekTo(9_500)
        until { target?.episode?.id == "ep_s01_02" }
        playing()
        // The finished first episode is saved as completed.
        assertTrue(history("online:ser_s01:ep_s01_01")!!.completed)
    }

    @Test fun expiredLinkIsRenewedOnceAndPlaybackGoesOn() {
        openFirstEpisode()
        playing(1_000)
        val before = uri()
        // Invalidates the current media links so the next load of the old link fails.
        backend.expireMediaLinks()
        // Seeking back forces a new load from the now expired link.
        player.seekTo(0)
        until { uri() != before }
        playing()
        assertTrue(backend.requests().drop(requestsBefore).any { it.endsWith("/refresh") })
        // A refresh request renews the link within the existing session, so the count stays at
        // one.
        assertEquals(1, sessions())
    }

    @Test fun importedLocalVideoPlays() {
        // Copies the media file from stubs/server/media into app storage so the local uri points
        // at a readable file.
        val file = File(context.filesDir, "clip.mp4").apply { writeBytes(File("stubs/server/media/sd.mp4").readBytes()) }
        store.addLocal(Uri.fromFile(file).toString(), "clip.mp4", "video/mp4")
        open(first = PlayTarget(local = store.localVideos().single()))
        playing()
        // Local playback opens no backend session.
        assertEquals(0, sessions())
    }

    @Test fun missingLocalFileOffersToPickAgain() {
        // The file is never written, so the local entry points at a missing file.
        store.addLocal(Uri.fromFile(File(context.filesDir, "gone.mp4")).toString(), "gone.mp4", "video/mp4")
        open(first = PlayTarget(local = store.localVideos().single()))
        until { rule.onAllNodesWithText("本地文件已失效或无法读取，请重新选择。").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("重新选择视频").performClick()
        // The pick-again button calls the reselect callback exactly once.
        assertEquals(1, reselects)
    }
}
