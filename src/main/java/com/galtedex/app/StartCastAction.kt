/*
 * Moves playback from the local ExoPlayer to a DLNA device. The local position and duration are
 * passed to the cast controller, and a lambda fetches a cast playback session and turns it into
 * CastMedia. On success, telemetry is rebound to that session and the local player is stopped. On
 * failure, local playback resumes only under the checked conditions.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

/**
 * Uses the chosen quality, or "auto" when none is set, and the current local position and duration
 * clamped to non-negative.
 */
private suspend fun startCastAction(
    device: DlnaDevice,
    player: ExoPlayer,
    castController: CastController,
    telemetry: PlaybackTelemetry,
    api: YueApi,
    target: PlayTarget,
    lifecycleOwner: LifecycleOwner,
    mediaKey: String,
    store: LocalStore,
    titleText: String,
    hasPlayed: MutableState<Boolean>,
    selectedQuality: MutableState<String?>,
    playError: MutableState<String?>,
    buffering: MutableState<Boolean>
) = startCast(player, castController, telemetry, api, target, lifecycleOwner, mediaKey, store, 
    titleText, hasPlayed, selectedQuality.value ?: "auto", playError, buffering, device, player.currentPosition.coerceAtLeast(0L), player.duration.coerceAtLeast(0L))

/**
 * Hands playback over to the DLNA device with a cast session of its own; returns whether the device
 * accepted the media. The local player is stopped only then; otherwise it plays on if it was playing.
 */
internal suspend fun startCast(
    player: ExoPlayer,
    castController: CastController,
    telemetry: PlaybackTelemetry,
    api: YueApi,
    target: PlayTarget,
    lifecycleOwner: LifecycleOwner,
    mediaKey: String,
    store: LocalStore,
    titleText: String,
    hasPlayed: MutableState<Boolean>,
    quality: String,
    playError: MutableState<String?>,
    buffering: MutableState<Boolean>,
    device: DlnaDevice,
    position: Long,
    duration: Long,
): Boolean {
    // Read before pause, which sets playWhenReady to false.
    val wasPlaying = player.playWhenReady
    saveProgress(castController, mediaKey, player, telemetry, store, target, titleText, hasPlayed)
    player.pause()
    // Filled inside the connect lambda; it stays null if that lambda never runs.
    var castSession: PlaybackSession? = null
    val connected = castController.connect(device, position, duration) {
        // requireNotNull throws IllegalArgumentException when the target lacks a series or
        // episode, so only catalogue episodes can be cast this way.
        val session = api.playback(requireNotNull(target.series?.id), requireNotNull(target.episode?.id), quality, true, telemetry.clientViewId)
        castSession = session
        // Falls back to the HLS MIME type when the API cannot determine one from the URL.
        CastMedia(session.manifestUrl, api.mediaMimeType(session.manifestUrl) ?: "application/vnd.apple.mpegurl", titleText, session.expiresAt, mediaKey)
    }
    if (connected) {
        // Telemetry now reports against the cast session's viewing ids rather than the local one.
        telemetry.bind(castSession?.viewingId, castSession?.ownerToken)
        telemetry.start(position, duration)
        api.accounts?.event("cast_connect", seriesId = target.series?.id, episodeId = target.episode?.id)
        player.stop()
        playError.value = null
        buffering.value = false
    } else if (castController.state.value.device == null && wasPlaying && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        player.play()
    }
    return connected
}
