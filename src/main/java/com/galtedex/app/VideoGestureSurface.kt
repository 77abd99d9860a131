/*
 * A composable that lays gesture handling over an ExoPlayer video and draws a small badge for it.
 * It assigns callbacks on a PlayerGestureView: a hold starts a speed hold through
 * HoldPlaybackSpeed, and a level drag changes window brightness or music-stream volume. Those
 * callbacks share remembered Compose state with the badge, which shows the boost message or the
 * current level with a progress bar. Effects cancel the gesture when play stops, on idle or ended
 * states, on lifecycle pause or on a new resetKey. On disposal they also end the speed hold and
 * put back the window brightness captured at first composition.
 */
package com.galtedex.app

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@Composable
fun VideoGestureSurface(
    player: ExoPlayer,
    gestureView: PlayerGestureView,
    gesturesEnabled: Boolean,
    resetKey: Any,
    onTap: () -> Unit,
    onGesture: () -> Unit,
    audit: (String, String) -> Unit
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val audioManager = remember(context) { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Captured once per activity. A window brightness of -1f means no override, so restoring it on
    // disposal hands brightness back to the system setting.
    val originalBrightness = remember(activity) { activity?.window?.attributes?.screenBrightness ?: -1f }
    // Keyed on the player, so a new player instance gets its own controller that reads and writes
    // that player's speed.
    val speedController = remember(player) { HoldPlaybackSpeed({ player.playbackParameters.speed }, { player.setPlaybackSpeed(it) }) }
    var boosting by remember { mutableStateOf(false) }
    var levelText by remember { mutableStateOf<String?>(null) }
    var currentLevel by remember { mutableFloatStateOf(0f) }
    var adjustingStartLevel by remember { mutableFloatStateOf(0f) }
    var adjustingBrightness by remember { mutableStateOf(true) }
    var levelGestureActive by remember { mutableStateOf(false) }
    // Starts at 1 and is later coerced to at least 1, so volume-to-fraction divisions never divide
    // by zero.
    var maxVolume by remember { mutableIntStateOf(1) }
    var currentVolume by remember { mutableIntStateOf(0) }
    // Bumped on each finished level gesture so the hide timer below restarts, even when
    // levelGestureActive was already false.
    var levelRevision by remember { mutableIntStateOf(0) }
    // Callbacks read the audit through this holder, so they always call the newest lambda the
    // caller passed.
    val latestAudit = rememberUpdatedState(audit)
    DisposableEffect(player, lifecycle) {
        val listener = object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (!playWhenReady) gestureView.cancelGesture()
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) gestureView.cancelGesture()
            }
        }
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) gestureView.cancelGesture() }
        player.addListener(listener); lifecycle.addObserver(observer)
        // Runs when the player or lifecycle key changes as well as on leaving composition, so a
        // hold never outlives the player it sped up.
        onDispose { gestureView.cancelGesture(); speedController.end(); player.removeListener(listener); lifecycle.removeObserver(observer) }
    }
    DisposableEffect(activity) {
        onDispose {
            // Without an activity no brightness was ever written, so there is nothing to restore.
            val window = activity?.window ?: return@onDispose
            val attrs = window.attributes
            attrs.screenBrightness = originalBrightness
            window.attributes = attrs
        }
    }
    // Also runs on first composition; any later change of resetKey drops a gesture in progress.
    LaunchedEffect(resetKey) { gestureView.cancelGesture() }
    // While a drag is active nothing happens. After it finishes, the label stays 700 ms and then
    // clears; a new gesture or revision within that time cancels the wait.
    LaunchedEffect(levelRevision, levelGestureActive) {
        if (!levelGestureActive) { delay(700); levelText = null }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Runs after every successful composition, so the callbacks always see the current
        // gesturesEnabled, onTap and onGesture values.
        SideEffect {
            gestureView.tap = onTap
            gestureView.beginBoost = {
                if (gesturesEnabled && player.isPlaying) {
                    speedController.begin(); boosting = true; levelText = null
                    onGesture(); latestAudit.value("play_speed", "hold:2.0")
                    true
                } else false
            }
            gestureView.endBoost = {
                if (speedController.active) {
                    speedController.end(); boosting = false
                    latestAudit.value("play_speed", "restore:${player.playbackParameters.speed}")
                }
            }
            gestureView.beginLevel = { brightness ->
                adjustingBrightness = brightness; levelGestureActive = true; onGesture()
                if (!brightness) {
                    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                }
                adjustingStartLevel = if (brightness) {
                    // A negative window value means no override, so the start falls back to the
                    // system setting scaled from 0–255. The default of 128 gives about 0.502.
                    activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0 }
                        ?: (Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f)
                } else currentVolume.toFloat() / maxVolume
                currentLevel = adjustingStartLevel
            }
            gestureView.changeLevel = { brightness, offset ->
                if (brightness) {
                    currentLevel = adjustedLevel(adjustingStartLevel, offset, 0.02f)
                    activity?.window?.let { window ->
                        if (window.attributes.screenBrightness != currentLevel) {
                            val attrs = window.attributes; attrs.screenBrightness = currentLevel; window.attributes = attrs
                        }
                    }
                    levelText = "亮度 ${(currentLevel * 100).roundToInt()}%"
                } else {
                    // Example: start 0.5, maxVolume 15, adjustedLevel returns 0.62, so 0.62 × 15 =
                    // 9.3 rounds to step 9.
                    val target = (adjustedLevel(adjustingStartLevel, offset) * maxVolume).roundToInt()
                    if (!audioManager.isVolumeFixed && currentVolume != target) {
                        try { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0) }
                        catch (_: SecurityException) { /* Ignored; the actual volume is read back below. */ }
                        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    }
                    // The fraction comes from the volume read back, so the label and bar show what
                    // the device actually accepted, including when it refused or fixed the volume.
                    currentLevel = currentVolume.toFloat() / maxVolume
                    levelText = if (audioManager.isVolumeFixed) "请使用设备音量键" else "音量 ${(currentLevel * 100).roundToInt()}%"
                }
            }
            // Logs only if the level moved. For example, brightness going from 0.5 to 0.73 logs
            // "player_brightness:73"; a drag that returns to its start logs nothing.
            gestureView.finishLevel = {
                levelGestureActive = false; levelRevision++
                if (currentLevel != adjustingStartLevel) latestAudit.value("setting_change", "player_${if (adjustingBrightness) "brightness" else "volume"}:${(currentLevel * 100).roundToInt()}")
            }
            gestureView.setGesturesEnabled(gesturesEnabled)
        }
        // The boost badge sits at the top centre, 54 dp down. The level label sits in the centre.
        if (boosting || levelText != null) Column(Modifier.align(if (boosting) Alignment.TopCenter else Alignment.Center).padding(top = if (boosting) 54.dp else 0.dp).background(Color(0xD91A1A1A), RoundedCornerShape(14.dp)).padding(horizontal = 20.dp, vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(if (boosting) "▶▶  2 倍速播放中" else levelText.orEmpty(), color = Color.White, fontSize = 14.sp)
            // The bar is shown only for level labels and tracks currentLevel, a 0–1 fraction.
            if (!boosting) { Spacer(Modifier.height(10.dp)); LinearProgressIndicator(progress = { currentLevel }, modifier = Modifier.width(112.dp).height(3.dp), color = Color.White, trackColor = Color(0x55777777)) }
        }
    }
}
