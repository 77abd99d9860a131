package com.galtedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

private class SpeedLabel(
    private val speed: MutableFloatState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // At normal speed the label shows 倍速; otherwise the rate, e.g. 1.5 shows as 1.5×.
        Text(
            text = if (speed.floatValue == 1f) "倍速" else "${speed.floatValue}×",
            color = Color.White,
            fontSize = 13.sp,
        )
    }
}
