package com.galtedex.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer

private fun readFullscreen(state: MutableState<Boolean>): Boolean = state.value
private fun writeFullscreen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTallVideo(state: MutableState<Boolean>): Boolean = state.value
private fun writeTallVideo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFillMode(state: MutableState<Boolean>): Boolean = state.value
private fun writeFillMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readControlsVisible(state: MutableState<Boolean>): Boolean = state.value
private fun writeControlsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPanelOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writePanelOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFloatState(state: MutableState<Float?>): Float? = state.value

private fun readTitle(state: MutableState<String?>): String? = state.value

private fun readExitDialog(state: MutableState<Boolean>): Boolean = state.value
private fun writeExitDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// While casting, leaving the player asks for confirmation first.
private fun requestBack(cast: CastState, onBack: () -> Unit, exitDialog: MutableState<Boolean>) {
    if (cast.device != null) {
        writeExitDialog(exitDialog, true)
        return
    }
    onBack()
}

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value
internal fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readLoading(state: MutableState<Boolean>): Boolean = state.value
internal fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readProgress(state: MutableFloatState): Float = state.floatValue

private fun readSeriesList(state: MutableState<List<Series>>): List<Series> = state.value

private fun readCounter(state: MutableIntState): Int = state.intValue

/**
 * The counter is bumped on every touch, so a repeat touch still registers a change while the
 * visible flag is already true.
 */
internal fun touch(state: MutableState<Boolean>, counter: MutableIntState) {
    writeControlsVisible(state, true)
    writeCounter(counter, readCounter(counter) + 1)
}

private fun setFullscreen(api: YueApi, series: Series?, player: ExoPlayer, fullscreen: MutableState<Boolean>, tallVideo: MutableState<Boolean>, fillMode: MutableState<Boolean>, panelOpen: MutableState<Boolean>, controlsVisible: MutableState<Boolean>, counter: MutableIntState, enabled: Boolean) {
    // The event is logged on every call, even when the fullscreen state does not change.
    api.accounts?.event(action = "play_fullscreen", title = series?.id, value = enabled.toString())
    // Tall-video and fill mode are set only when entering fullscreen from windowed. Calling again
    // while already fullscreen keeps the earlier values.
    if (enabled && !readFullscreen(fullscreen)) {
        val videoSize = player.videoSize
        // Compare height with the displayed width, which is width times pixel aspect ratio. For
        // example, 720×1280 at ratio 1.0 gives 1280 > 720, so the video counts as tall.
        writeTallVideo(tallVideo, videoSize.height > videoSize.width * videoSize.pixelWidthHeightRatio)
        writeFillMode(fillMode, true)
    }
    writeFullscreen(fullscreen, enabled)
    // Any fullscreen change closes the side panel.
    writePanelOpen(panelOpen, false)
    touch(controlsVisible, counter)
}

private fun toggleFitMode(api: YueApi, series: Series?, fillMode: MutableState<Boolean>, controlsVisible: MutableState<Boolean>, counter: MutableIntState) {
    writeFillMode(fillMode, !readFillMode(fillMode))
    touch(controlsVisible, counter)
    // This reads the flag after the toggle, so the logged value is the new mode.
    api.accounts?.event(action = "setting_change", title = series?.id, value = "player_fit:" + if (readFillMode(fillMode)) "fill" else "fit")
}

private fun LazyListScope.buildPlayerList(series: Series?, cast: CastState, playback: PlaybackSession?, quality: PlayTarget, fullscreen: MutableState<Boolean>, fillMode: MutableState<Boolean>, player: LocalStore, api: YueApi, context: Context, showSeries: MutableState<Boolean>, progress: MutableFloatState, onEpisodeSelect: (String) -> Unit, qualityId: String, onQualityChange: (String) -> Unit, recommendations: MutableState<List<Series>>, onRecommendationClick: (List<Series>) -> Unit) {
    item { PlayerMeta(series, quality, fullscreen) }
    item { PlayerProgress(series, fillMode, player, quality, cast, api, context, showSeries, progress) }
    item { PlayerControls() }
    if (series != null) {
        item { EpisodeStrip(series, showSeries, quality, cast, onEpisodeSelect) }
        // Quality choice is offered only for local playback, never while a cast device is
        // connected or connecting, and only when there are at least two qualities.
        if (cast.device == null && cast.connecting == null && playback != null && playback.qualities.size > 1) {
            item { QualitySwitch(playback, qualityId, onQualityChange) }
        }
        val recommended = readSeriesList(recommendations)
        if (recommended.isNotEmpty()) {
            item { RecommendHeader() }
            // Recommendations are laid out two per row. Five entries give three rows, with one
            // item in the last row.
            items(recommended.chunked(2)) { pair -> RecommendRow(pair, onRecommendationClick) }
        }
    } else {
        item { CloudShelfHint() }
    }
}


@Composable
private fun PlayerAction(icon: String, label: String, color: Color = darkText, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .widthIn(min = 52.dp)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppIcon(icon, Modifier.size(27.dp), color)
        Spacer(Modifier.height(7.dp))
        // The label takes the icon colour only when that colour is coral. Every other colour
        // leaves the label muted.
        Text(label, color = if (color == coral) color else mutedText, fontSize = 12.sp)
    }
}
