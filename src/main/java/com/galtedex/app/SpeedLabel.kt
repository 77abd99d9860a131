/*
 * Shows the playback speed in white 13 sp text. At exactly 1 it shows a fixed label; otherwise it
 * shows the float with ×, so 2f becomes "2.0×".
 */
package com.galtedex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun PlaybackSpeedLabel(speed: Float) {
        Text(
            text = if (speed == 1f) "倍速" else "${speed}×",
            color = Color.White,
            fontSize = 13.sp,
        )
}
