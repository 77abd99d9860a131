/*
 * Draws a section heading whose action clears the shared error and bumps a reload counter,
 * followed by a small muted note.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.CloudHistoryHeader(
    error: MutableState<String?>,
    reload: MutableIntState,
) {
    SectionHeading(
        "云端观看记录",
        "刷新",
        {
            error.value = null
            // Incrementing gives each tap a distinct value, so the change is seen even when
            // refresh is tapped repeatedly.
            reload.intValue += 1
        },
    )
    Text(
        "仅展示此账号观看的在线视频，本地文件不会上传。",
        color = MutedText,
        fontSize = 12.sp,
    )
}
