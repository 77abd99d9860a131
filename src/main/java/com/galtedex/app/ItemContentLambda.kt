/*
 * Renders one entry of a lazy list of local videos, showing its name, how far it has been watched,
 * and buttons to play or delete it. Delete removes nothing itself: it writes the video into the
 * shared confirmRemove state, and the holder of that state decides what follows.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

    private class ItemContentLambda(
        private val items: List<LocalVideo>,
        private val play: (LocalVideo) -> Unit,
        private val confirmRemove: MutableState<LocalVideo?>,
    ) {

        @Composable
        fun invoke(itemScope: LazyItemScope, index: Int) {
            // The index must come from a lazy list sized to items, since an out-of-range index
            // throws here.
            val video = items[index]
            GlassPanel(Modifier.fillMaxWidth()) {
                Text(video.name, color = DarkText, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                // A positionMs of zero or less shows the not-yet-played text; otherwise the saved
                // position is shown, and " / " plus the duration is added only when durationMs is
                // above zero.
                Text(
                    text = if (video.positionMs > 0) "看到 ${formatTime(video.positionMs)}" + if (video.durationMs > 0) " / ${formatTime(video.durationMs)}" else "" else "尚未播放",
                    color = MutedText,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The label switches to the resume wording once any position has been saved,
                    // and the click lambda is remembered per play and video pair.
                    PrimaryAction(
                        title = if (video.positionMs > 0) "继续播放" else "播放",
                        onClick = remember(play, video) { { play(video) } },
                    )
                    TextButton(
                        onClick = remember(video) { { confirmRemove.value = video } },
                    ) { Text("删除") }
                }
            }
        }
    }
