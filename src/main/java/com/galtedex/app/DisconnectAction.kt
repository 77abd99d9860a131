/*
 * Saves the local watch progress, logs a cast-disconnect event and ends the cast session. When the
 * disconnect yields a position, it stores where and whether paused local playback should resume,
 * then bumps the reload counter so the player reloads.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

private suspend fun disconnectAction(
    api: YueApi,
    target: PlayTarget,
    castController: CastController,
    mediaKey: String,
    force: Boolean,
    player: ExoPlayer,
    telemetry: PlaybackTelemetry,
    store: LocalStore,
    titleText: String,
    hasPlayed: MutableState<Boolean>,
    returnPosition: MutableState<Long>,
    returnPaused: MutableState<Boolean>,
    reload: MutableIntState
) {
    saveProgress(castController, mediaKey, player, telemetry, store, target, titleText, hasPlayed)
    api.accounts?.event(
        "cast_disconnect", seriesId = target.series?.id
    )
    // Compared before disconnecting, while the cast state still describes the session being ended.
    val sameVideo = castController.state.value.mediaKey == mediaKey
    val position = castController.disconnect(force = force)
    if (position != null) {
        // If the device was showing another video, its position does not apply here; the first
        // unfinished history entry for this key is used instead, or 0 when there is none.
        val localPosition = if (sameVideo) position
        else store.histories().firstOrNull { it.mediaKey == mediaKey && !it.completed }?.positionMs ?: 0L
        // A forced disconnect brings local playback back paused.
        returnPosition.value = localPosition; returnPaused.value = force; reload.intValue += 1
    }
}
