/*
 * A Media3 player listener that reacts to state, play/pause and error callbacks by writing shared
 * Compose state, saving progress and logging account events. Progress is saved on every pause, on
 * the end of playback and before an error is handled. A reload is requested by incrementing the
 * shared reload counter; renewNext, renewalTried and retryCount decide how a reload should run.
 * Errors are ignored while a cast device is connected or connecting, so that path never asks for a
 * reload or sets an error message.
 */
package com.galtedex.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PlayerListener(
    private val target: PlayTarget,
    private val context: Context,
    private val player: ExoPlayer,
    private val telemetry: PlaybackTelemetry,
    private val store: LocalStore,
    private val title: String,
    private val mediaKey: String,
    private val castController: CastController,
    private val hasPlayed: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val buffering: MutableState<Boolean>,
    private val renewalTried: MutableState<Boolean>,
    private val retryCount: MutableIntState,
    private val reload: MutableIntState,
    private val renewNext: MutableState<Boolean>,
    private val playError: MutableState<String?>,
    private val nextEpisode: (PlayTarget) -> Unit,
    private val api: YueApi,
    private val scope: CoroutineScope,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        buffering.value = playbackState == Player.STATE_BUFFERING
        // Reaching READY clears renewalTried, so a later 410 may trigger another renewal.
        if (playbackState == Player.STATE_READY) renewalTried.value = false
        if (playbackState == Player.STATE_ENDED) {
            saveProgress(
                castController = castController,
                mediaKey = mediaKey,
                player = player,
                telemetry = telemetry,
                store = store,
                target = target,
                title = title,
                hasPlayed = hasPlayed,
                finished = true
            )
            isPlaying.value = false
            api.accounts?.event("episode_complete", seriesId = target.series?.id, episodeId = target.episode?.id)
            val series = target.series
            val episode = target.episode
            // Auto-next defaults to on when the preference was never written.
            if (series != null && episode != null && context.getSharedPreferences("playback", Context.MODE_PRIVATE).getBoolean("autoNext", true)) {
                // When nextPlayableEpisode returns null, playback simply stays ended.
                nextPlayableEpisode(series, episode)?.let { next -> nextEpisode(PlayTarget(series = series, episode = next)) }
            }
        }
    }
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        if (playing) {
            hasPlayed.value = true
            // Clamped because the player can report negative values while position or duration is
            // unknown.
            telemetry.start(player.currentPosition.coerceAtLeast(0L), player.duration.coerceAtLeast(0L))
        } else {
            saveProgress(
                castController = castController,
                mediaKey = mediaKey,
                player = player,
                telemetry = telemetry,
                store = store,
                target = target,
                title = title,
                hasPlayed = hasPlayed
            )
        }
    }
    override fun onPlayerError(error: PlaybackException) {
        // Cast callbacks own playback then; the stopped local player's errors are not acted on.
        if (castController.state.value.device != null || castController.state.value.connecting != null) return
        saveProgress(
            castController = castController,
            mediaKey = mediaKey,
            player = player,
            telemetry = telemetry,
            store = store,
            target = target,
            title = title,
            hasPlayed = hasPlayed
        )
        api.accounts?.event("play_error", seriesId = target.series?.id, detail = error.errorCodeName)
        val status = httpStatus(error)
        if (target.local != null) {
            // Local playback is neither renewed nor retried; report a local-file failure.
            playError.value = "本地文件无法解码或已失效，请重新选择。"
            return
        }
        // A 410 triggers one renewal: renewNext tells the reload to fetch a fresh session, and
        // renewalTried blocks a second attempt until READY is reached again.
        if (status == 410 && !renewalTried.value) {
            renewalTried.value = true
            renewNext.value = true
            reload.intValue += 1
            return
        }
        // 403 is not retried; the user must go back.
        if (status == 403) {
            playError.value = "播放授权已失效，请返回详情。"
            return
        }
        // Up to two retries with growing delay: retryCount 0 becomes 1 and waits 1000 ms, 1
        // becomes 2 and waits 2000 ms, and at 2 it falls through to the generic error.
        if ((status == 503 || error.errorCodeName.startsWith("ERROR_CODE_IO_NETWORK")) && retryCount.intValue < 2) {
            retryCount.intValue += 1
            scope.launch { delay(retryCount.intValue * 1000L); reload.intValue += 1 }
            return
        }
        // Reached for any other status, a second 410 before READY, or exhausted retries.
        playError.value = "播放失败，请重试或返回。"
    }
}
