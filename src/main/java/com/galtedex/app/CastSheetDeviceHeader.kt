/*
 * Shows the cast device's name and a one-line status drawn from CastState.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.ConnectedDeviceCard(state: CastState) {
        Text(state.device?.name.orEmpty(), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(
            when {
                // Unreachable wins over playing, so a dropped connection is reported even when the
                // last known state was playing.
                state.unreachable -> "连接中断"
                state.playing -> "电视正在播放 · 手机已暂停"
                else -> "电视已暂停或播放结束"
            },
            color = MutedText,
            fontSize = 13.sp,
        )
}
