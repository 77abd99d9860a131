/*
 * Renders a recently watched panel: a heading whose "more" action calls onShowAll, then either a
 * placeholder message or a horizontally scrolling row of cards. Each card shows a cover, a
 * one-line title and the resume position, and tapping a card passes that History item to
 * openHistory. The class only holds the list and the callbacks, and invoke reads them each time it
 * runs inside a composition.
 */
package com.galtedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The list is rendered as given, so its order is the left-to-right card order and duplicate
 * entries produce duplicate cards.
 */
internal class MineScreenRecentPanel(
    private val onShowAll: () -> Unit,
    private val recent: List<History>,
    private val openHistory: (History) -> Unit
) {
    /**
     * Making the instance invokable lets callers place it in a composition like a composable
     * function, and it can only be called from a composable context.
     */
    @Composable
    operator fun invoke() {
        GlassPanel(modifier = Modifier.fillMaxWidth()) {
            SectionHeading(title = "观看历史", more = "全部 ›", onMore = onShowAll)
            // An empty list shows only the placeholder text, so no scroll state or cards are
            // created.
            if (recent.isEmpty()) {
                Text(
                    "看过的故事，会在这里等你",
                    color = MutedText,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 16.dp)
                )
            } else {
                // rememberScrollState keeps the scroll offset across recompositions for as long as
                // this branch stays in the composition.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Cards are emitted in list order without keys, so any per-card composition
                    // state is matched by position rather than by item.
                    recent.forEach { item ->
                        Column(
                            modifier = Modifier
                                .width(152.dp)
                                .clickable { openHistory(item) }
                        ) {
                            // With a 152 dp card width and an aspect ratio of 1.6, the cover comes
                            // out about 95 dp tall (152 / 1.6).
                            PosterImage(
                                url = item.coverUrl,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(1.6f)
                                    .clip(RoundedCornerShape(8.dp)),
                                label = item.title
                            )
                            Spacer(Modifier.height(7.dp))
                            // A long title is cut to one line with an ellipsis, so the title takes
                            // up only one line whatever its length.
                            Text(
                                item.title,
                                color = DarkText,
                                fontSize = 13.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The resume point is item.positionMs in milliseconds, passed through
                            // formatTime to produce the displayed text.
                            Text(
                                "看到 ${formatTime(item.positionMs)}",
                                color = MutedText,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
