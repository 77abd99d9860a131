package com.galtedex.app

import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

/**
 * Casting starts from the local player's current position and duration, with negative values, such
 * as an unknown duration, clamped to zero.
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
    titleText, hasPlayed, selectedQuality, playError, buffering, device, player.currentPosition.coerceAtLeast(0L), player.duration.coerceAtLeast(0L))
