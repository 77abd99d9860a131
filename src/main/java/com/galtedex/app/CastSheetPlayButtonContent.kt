/*
 * Fills the cast sheet's play/pause button with an icon and a label that both follow
 * state.playing, so they switch together.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.CastSheetPlayButtonContent(state: CastState) {
        // Shows the action a tap performs: pause while playing, play otherwise.
        AppIcon(if (state.playing) "pause" else "play", Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(if (state.playing) "暂停" else "继续播放")
}
