/*
 * Plays one target (a local file or an online episode) in an ExoPlayer, or hands it to a connected
 * DLNA device, while saving history and reporting watch time. State kept with remember(target)
 * resets whenever the target changes. Retry, token renewal, quality change and the return from
 * casting all reload by bumping playerReload, which restarts the loading effect. A once-per-second
 * loop feeds telemetry and calls saveProgress after every ten playing seconds. saveProgress reads
 * from the cast state when a device is connected and from the local player otherwise, and the UI
 * values are chosen the same way.
 */
package com.galtedex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Owns the player's lifecycle for the current target. It wires lifecycle, listener, loading and
 * tick effects around shared MutableState values, then passes display values and action callbacks
 * to PlayerPresentation.
 */
@Composable
fun PlayerScreen(
    api: YueApi,
    store: LocalStore,
    target: PlayTarget,
    back: () -> Unit,
    reselect: () -> Unit,
    nextEpisode: (PlayTarget) -> Unit,
    onDesiredQualityChange: (String) -> Unit = {},
    openRelated: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Because the player is keyed on target, each new target gets a fresh ExoPlayer. The old one
    // is released by the DisposableEffect(player) below. Audio-becoming-noisy handling pauses
    // playback when the audio output disconnects.
    val player = remember(target) {
        ExoPlayer.Builder(context).build().apply { setHandleAudioBecomingNoisy(true) }
    }
    // Forwards each report to api.accounts; when accounts is null the report is dropped.
    val telemetry = remember(target) { PlaybackTelemetry { viewingId, sequence, watchMs, position, duration, completed, ownerToken, startedAt -> api.accounts?.playback(viewingId, sequence, watchMs, position, duration, completed, ownerToken, startedAt) } }
    // Not keyed on target, so a cast session survives episode changes; it is closed only when this
    // composable leaves composition.
    val castController = remember { CastController(context) }
    val cast by castController.state.collectAsState()
    DisposableEffect(castController) { onDispose { castController.close() } }
    // One-shot start position for the next load, set by cast disconnect or restart, and cleared
    // once the load reads it.
    var resumePosition by remember(target) { mutableStateOf<Long?>(null) }
    var startPaused by remember(target) { mutableStateOf(false) }
    // Several values are kept as MutableState objects rather than plain delegates so that
    // PlayerListener, startCast and saveProgress can read and write the same state.
    val errorState = remember(target) { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember(target) { mutableStateOf(true) }
    var busy by busyState
    val localPlayingState = remember(target) { mutableStateOf(false) }
    var localPlaying by localPlayingState
    var localPosition by remember(target) { mutableLongStateOf(0L) }
    var localDuration by remember(target) { mutableLongStateOf(0L) }
    val playerReloadState = remember(target) { mutableIntStateOf(0) }
    var playerReload by playerReloadState
    val hasPlayedState = remember(target) { mutableStateOf(false) }
    var hasPlayed by hasPlayedState
    var playback by remember(target) { mutableStateOf<PlaybackSession?>(null) }
    var desiredQuality by remember(target) { mutableStateOf("auto") }
    // When set, the next load refreshes the existing session instead of requesting a new one.
    // renewalAttempted limits this to one renewal until the target or quality changes.
    val resumePlayAfterRenewalState = remember(target) { mutableStateOf(false) }
    var resumePlayAfterRenewal by resumePlayAfterRenewalState
    val renewalAttemptedState = remember(target) { mutableStateOf(false) }
    var renewalAttempted by renewalAttemptedState
    val retryCountState = remember(target) { mutableIntStateOf(0) }
    var retryCount by retryCountState
    // Identifies the history entry, e.g. "online:12:34"; a missing id is rendered as "null" in the
    // key.
    val mediaKey = target.local?.let { "local:${it.uri}" } ?: "online:${target.series?.id}:${target.episode?.id}"
    // Missing titles are skipped, so a target with only a series title shows just that title, and
    // one with neither shows "".
    val titleText = target.local?.name ?: listOfNotNull(target.series?.title, target.episode?.title).joinToString(" · ")

    // Stores the current position in the history; nothing is saved before playback started unless forced.
    fun save(force: Boolean = false) = saveProgress(castController, mediaKey, player, telemetry, store, target, titleText, hasPlayedState, force = force)

    // Hands playback over to the DLNA device; returns whether the device accepted the media.
    suspend fun startCast(device: DlnaDevice, position: Long, duration: Long): Boolean = startCast(player, castController, telemetry, api, target, owner, mediaKey, store,
        titleText, hasPlayedState, desiredQuality, errorState, busyState, device, position, duration)

    // On ON_STOP, progress is saved before pausing, so leaving the app records the position.
    DisposableEffect(owner, player) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                save()
                player.pause()
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    DisposableEffect(player) {
        // Once playing, later saves at position 0 are allowed. An ENDED state saves the entry as
        // completed.
        val listener = PlayerListener(target, context, player, telemetry, store, titleText, mediaKey, castController, hasPlayedState, localPlayingState, busyState, renewalAttemptedState, retryCountState, playerReloadState, resumePlayAfterRenewalState, errorState, nextEpisode, api, scope)
        player.addListener(listener)
        // Saving happens before release because saveProgress reads the player's item and position.
        onDispose { save(); player.removeListener(listener); player.release() }
    }
    // A change to target, playerReload or desiredQuality cancels any load in progress and starts
    // this block again.
    LaunchedEffect(target, playerReload, desiredQuality) {
        error = null; busy = true
            try {
                // The cellular check applies only to online targets; the preference defaults to
                // true, so cellular playback is blocked only after it is explicitly turned off.
                if (target.local == null && !context.getSharedPreferences("playback", Context.MODE_PRIVATE).getBoolean("allowCellular", true)) {
                    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val capabilities = manager.activeNetwork?.let(manager::getNetworkCapabilities)
                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) { error = "设置已关闭移动网络播放。请连接 Wi-Fi 或修改设置。"; busy = false; return@LaunchedEffect }
                }
                val currentHistory = store.histories().firstOrNull { item -> item.mediaKey == mediaKey && !item.completed }
                // An explicit resumePosition wins. Otherwise the later of the unfinished history
                // position and the loaded player position is used; e.g. history 30000 and player
                // 45000 give 45000. Completed entries are ignored, so a finished episode restarts
                // at 0.
                val loadPosition = resumePosition ?: maxOf(currentHistory?.positionMs ?: 0L, if (player.currentMediaItem != null) player.currentPosition.coerceAtLeast(0L) else 0L)
                resumePosition = null
                val device = castController.state.value.device
                if (device != null && target.local == null) {
                    val started = startCast(device, loadPosition, target.episode?.durationMs ?: 0L)
                    // Local loading is skipped if casting started, or if the device is still
                    // connected after a failed start. If the device dropped during the attempt,
                    // playback falls through to the local player.
                    if (started || castController.state.value.device != null) { busy = false; return@LaunchedEffect }
                }
                val localUri = target.local?.let { local ->
                    (context.contentResolver.openFileDescriptor(Uri.parse(local.uri), "r") ?: throw FileNotFoundException()).use { }
                    local.uri
                }
                val onlineSession = if (localUri != null) null else {
                    val seriesId = requireNotNull(target.series?.id)
                    val episodeId = requireNotNull(target.episode?.id)
                    val current = playback
                    val renewNow = resumePlayAfterRenewal && current != null
                    resumePlayAfterRenewal = false
                    val session = if (renewNow) {
                        try {
                            // A refreshed session keeps the current viewingId and ownerToken, so
                            // telemetry continues the same viewing.
                            api.refresh(current!!.sessionId).copy(viewingId = current.viewingId, ownerToken = current.ownerToken)
                        } catch (failure: ApiFailure) {
                            // An expired session cannot be refreshed, so a new one is requested instead.
                            if (failure.code != "SESSION_EXPIRED") throw failure
                            api.playback(seriesId, episodeId, desiredQuality, clientViewId = telemetry.clientViewId)
                        }
                    } else {
                        api.playback(seriesId, episodeId, desiredQuality, clientViewId = telemetry.clientViewId)
                    }
                    // Telemetry is bound to the session's viewing before the session is stored or
                    // played.
                    telemetry.bind(session.viewingId, session.ownerToken)
                    playback = session
                    session
                }
                val uri = localUri ?: requireNotNull(onlineSession).manifestUrl
                val manifestMimeType = onlineSession?.let { api.mediaMimeType(it.manifestUrl) }
                // A position of 0 skips the seek, so playback begins at the start of the media
                // item.
                player.setMediaItem(MediaItem.Builder().setUri(uri).also { if (manifestMimeType != null) it.setMimeType(manifestMimeType) }.build()); if (loadPosition > 0) player.seekTo(loadPosition)
                // startPaused applies to this load only; a forced cast disconnect sets it so local
                // playback resumes paused.
                player.playWhenReady = !startPaused
                startPaused = false
                player.prepare(); player.setPlaybackSpeed(context.getSharedPreferences("playback", Context.MODE_PRIVATE).getFloat("speed", 1f))
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that a restarted effect is not reported as a
                // playback error.
                throw cancelled
            } catch (failure: Exception) {
                // The first expired token of an online load triggers one renewal reload that
                // refreshes the current session. A second expiry falls through to the error
                // message.
                if (target.local == null && failure is ApiFailure && failure.code == "PLAYBACK_TOKEN_EXPIRED" && !renewalAttempted) { renewalAttempted = true; resumePlayAfterRenewal = true; playerReload += 1; return@LaunchedEffect }
                // Transient failures are retried at most twice, waiting 1 s and then 2 s.
                // retryCount is reset after ten playing seconds, on manual retry and on quality
                // change.
                if (target.local == null && (failure is ApiFailure && failure.code in setOf("SERVER_UNAVAILABLE", "MEDIA_UNAVAILABLE") || failure is IOException) && retryCount < 2) { retryCount += 1; delay(retryCount * 1_000L); playerReload += 1; return@LaunchedEffect }
                error = if (target.local != null) "本地文件已失效或无法读取，请重新选择。" else messageFor(failure)
                busy = false
            }
    }
    // Each tick passes the real elapsed time since the previous tick to telemetry. Cast playback
    // counts only when the remote is playing, reachable and showing this mediaKey. Progress is
    // saved after ten consecutive playing ticks, and any non-playing tick resets the count; e.g.
    // 25 s of play saves at 10 s and 20 s.
    LaunchedEffect(player) { var lastTick = SystemClock.elapsedRealtime(); var seconds = 0; delay(1_000); while (true) { localPosition = player.currentPosition.coerceAtLeast(0); localDuration = player.duration.coerceAtLeast(0); val current = SystemClock.elapsedRealtime(); val remote = castController.state.value; val casting = remote.playing && !remote.unreachable && remote.mediaKey == mediaKey; telemetry.tick(current - lastTick, localPlaying || casting); if (localPlaying || casting) { seconds += 1; if (seconds >= 10) { save(); retryCount = 0; seconds = 0 } } else seconds = 0; lastTick = current; delay(1_000) } }
    // While a device is connected, every display value comes from the cast state and the local
    // error is hidden.
    val displayBusy = if (cast.device == null) busy else cast.busy; val displayPlaying = if (cast.device == null) localPlaying else cast.playing; val displayPosition = if (cast.device == null) localPosition else cast.position; val displayDuration = if (cast.device == null) localDuration else cast.duration; val displayError = if (cast.device == null) error else null
    // The callbacks, in order: cast to a device, disconnect (a null resume position means no
    // reload), leave with a forced save, retry or reselect, change quality, and select an episode.
    // Retry after ENDED restarts telemetry and plays from 0.
    PlayerPresentation(
        api, store, target, player, titleText, displayBusy, displayPlaying, displayPosition, displayDuration, displayError, playback, desiredQuality, castController, cast,
        { device -> scope.launch { startCast(device, player.currentPosition.coerceAtLeast(0L), target.episode?.durationMs ?: 0L) } },
        { force -> scope.launch { save(); resumePosition = castController.disconnect(force) ?: return@launch; startPaused = force; playerReload += 1 } },
        { scope.launch { save(force = true); castController.disconnect(force = true); back() } },
        { if (target.local != null) reselect() else { if (player.playbackState == Player.STATE_ENDED) { telemetry.restart(); resumePosition = 0L; hasPlayed = false }; retryCount = 0; playerReload += 1 } },
        { value ->
            if (desiredQuality != value) {
                // Saving first lets the reload resume from the current position, since the load
                // reads the saved history.
                save()
                api.accounts?.event("play_quality", seriesId = target.series?.id, detail = value)
                onDesiredQualityChange(value)
                desiredQuality = value
                // The new quality gets fresh renewal and retry budgets.
                resumePlayAfterRenewal = false
                renewalAttempted = false
                retryCount = 0
            }
        },
        { episode -> save(); api.accounts?.event("episode_select", seriesId = target.series?.id, episodeId = episode.id); nextEpisode(PlayTarget(series = target.series, episode = episode)) },
        openRelated,
    )
}

/**
 * Stores the current position in the history. Nothing is saved before playback started unless
 * forced; finished marks the entry completed.
 */
internal fun saveProgress(castController: CastController, mediaKey: String, player: ExoPlayer, telemetry: PlaybackTelemetry, store: LocalStore, target: PlayTarget, title: String, hasPlayed: MutableState<Boolean>, finished: Boolean = false, force: Boolean = false) {
        // Nothing is saved while a device casts other media. Locally, nothing is saved with no
        // media item loaded, or at position 0 before playback started, unless forced or finished.
        val remote = castController.state.value
        if (remote.device != null && remote.mediaKey != mediaKey ||
            remote.device == null && (player.currentMediaItem == null || !hasPlayed.value && player.currentPosition <= 0L && !force && !finished)
        ) return
        // Position and duration come from the device while casting, otherwise from the player with
        // negative values clamped to 0.
        val duration = if (remote.device != null) remote.duration else player.duration.coerceAtLeast(0L)
        val position = if (remote.device != null) remote.position else player.currentPosition.coerceAtLeast(0L)
        // Telemetry and the history store receive the same completion flag, and a missing cover
        // URL is stored as "".
        telemetry.report(position, duration, shouldMarkCompleted(position, duration, finished))
        store.saveProgress(
            mediaKey, target.series?.id, target.episode?.id, target.local?.uri, title, position, duration,
            shouldMarkCompleted(position, duration, finished), target.series?.coverUrl ?: "",
        )
}
