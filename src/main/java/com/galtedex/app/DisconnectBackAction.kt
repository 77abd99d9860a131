/*
 * Saves progress and then navigates back, at once when no cast device is attached.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

private suspend fun disconnectBackAction(
    castController: CastController,
    back: () -> Unit,
    mediaKey: String,
    player: ExoPlayer,
    telemetry: PlaybackTelemetry,
    store: LocalStore,
    target: PlayTarget,
    titleText: String,
    hasPlayed: MutableState<Boolean>
) {
    saveProgress(castController, mediaKey, player, telemetry, store, target, titleText, hasPlayed)
    if (castController.state.value.device == null) return back()
    // A null result from disconnect leaves the user on this screen.
    castController.disconnect()?.let { back() }
}
