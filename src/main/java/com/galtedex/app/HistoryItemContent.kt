/*
 * Renders rows for lists of History entries: each renderer takes a lazy-list item scope and an
 * index into its own list. HistoryItemContent draws a clickable white card with a poster, the
 * title and a progress line. HistoryRowContent draws a panel with the title, progress and
 * duration, plus open and remove buttons. Removal also receives the store and a shared version
 * counter. Both read the entry when the row composes, so the index must still be valid in the list
 * then.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the list, store and open callback, so Content can render any row from its index alone.
 */
internal class HistoryItemContent(
    private val items: List<History>,
    private val store: LocalStore,
    private val openHistory: (History) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws instead of drawing an
        // empty row.
        val item = items[index]
        // Modifier order matters: background and clickable come before padding, so the rounded
        // white fill and the touch area also cover the 12dp inset.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(12.dp))
                .clickable(onClick = remember(store, item, openHistory) { OpenHistoryAction(store, item, openHistory) })
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PosterImage(item.coverUrl, Modifier.width(64.dp).height(88.dp), item.title)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all the width left after the 64dp poster and the
            // 14dp spacer.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(item.title, color = DarkText, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // A completed entry shows a fixed label instead of a position. Otherwise only
                // positionMs is formatted, with no duration, unlike the panel variant below.
                Text(if (item.completed) "已看完" else "看到 ${formatTime(item.positionMs)}", color = MutedText, fontSize = 12.sp)
            }
        }
    }
}

internal class HistoryRowContent(
    private val items: List<Any?>,
    private val open: (History) -> Unit,
    private val store: LocalStore,
    private val versionState: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast is unchecked: a non-History element at this index throws ClassCastException.
        val history = items[index] as History
        GlassPanel(Modifier.fillMaxWidth()) {
            Text(
                text = history.title,
                modifier = Modifier,
                color = DarkText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = if (history.completed) {
                    "已看完"
                } else {
                    "看到 ${ formatTime(history.positionMs) } / ${ formatTime(history.durationMs) }"
                },
                modifier = Modifier,
                color = MutedText,
                fontSize = 12.sp
            )
            Row(verticalAlignment = Alignment.Top) {
                TextButton(
                    onClick = remember(open, history) { HistoryOpenClick(open, history) },
                    modifier = Modifier,
                    content = { HistoryButtonLabel(history)(this) }
                )
                TextButton(
                    onClick = remember(store, history) { HistoryRemoveClick(store, history, versionState) },
                    modifier = Modifier
                ) { Text("删除") }
            }
        }
    }
}
