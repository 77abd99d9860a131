/*
 * Renders an episode picker: a heading with the total count whose more action sets the shared
 * sheet state, then a horizontally scrolling row of episode buttons with the one matching the play
 * target highlighted.
 */
package com.galtedex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.EpisodesRow(
    series: Series,
    sheet: MutableState<String?>,
    target: PlayTarget,
    cast: CastState,
    selectEpisode: (Episode) -> Unit
) {
    SectionHeading("选集", "全部 ${series.episodes.size} 集 ›", onMore = { sheet.value = "episodes" })
    val scroll = rememberScrollState()
    Row(Modifier.horizontalScroll(scroll), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Only the first 12 episodes in list order get buttons, so with 30 episodes the heading
        // still says 30 while the row stops at 12.
        for (episode in series.episodes.take(12)) {
            // Switching episodes is ignored while a cast operation is in progress
            EpisodeButton(episode, episode.id == target.episode?.id, onClick = { if (!cast.busy) selectEpisode(episode) })
        }
    }
}
