/*
 * Draws the cast seek slider, the position and duration labels, and the play/pause button for a
 * connected device. While the user drags, positionState holds the drag position and overrides the
 * reported position. Releasing the slider seeks the controller and clears that value. Each user
 * action is passed to audit before the controller call.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.CastControls(
    state: CastState,
    // Position being dragged on the slider; null while not seeking.
    positionState: MutableState<Float?>,
    audit: (String, String?, Long) -> Unit,
    controller: CastController,
) {
        // The position is clamped into the slider range: position 9000 with duration 0 gives range
        // 0..1 and value 1.
        val value = positionState.value
            ?: state.position.coerceIn(0L, state.duration.coerceAtLeast(1L)).toFloat()
        Slider(
            value = value,
            onValueChange = { positionState.value = it },
            valueRange = 0f..state.duration.coerceAtLeast(1L).toFloat(),
            enabled = state.canSeek && state.hasPosition && state.duration > 0 && !state.busy && !state.unreachable,
            onValueChangeFinished = {
                val target = positionState.value
                if (target != null) {
                    // The float drag value is truncated to whole units before it is audited and
                    // sought.
                    val seekTarget = target.toLong()
                    audit("cast_seek", null, seekTarget)
                    controller.seek(seekTarget)
                }
                positionState.value = null
            },
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Shows the dragged position while seeking, so the label tracks the thumb.
            Text(formatTime(positionState.value?.toLong() ?: state.position), color = MutedText, fontSize = 12.sp)
            Text(formatTime(state.duration), color = MutedText, fontSize = 12.sp)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            // The audited action is chosen from state.playing before toggle is called, so it names
            // the action this tap requests.
            FilledTonalButton(
                onClick = {
                    audit(if (state.playing) "cast_pause" else "cast_resume", null, 0)
                    controller.toggle()
                },
                enabled = !state.busy && !state.unreachable,
                content = { CastSheetPlayButtonContent(state) },
            )
        }
}
