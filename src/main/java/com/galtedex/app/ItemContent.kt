/*
 * Lays out one lazy-list item as a row of equal-width episode buttons and highlights the button
 * whose id equals the play target's episode id. A click selects that episode, clears the sheet
 * state and passes the controls and interaction states to touch.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.episodeChunk(
    row: List<Episode>,
    target: PlayTarget,
    cast: CastState,
    selectEpisode: (Episode) -> Unit,
    sheet: MutableState<String?>,
    controls: MutableState<Boolean>,
    interaction: MutableIntState,
) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Three episodes leave room for one trailing spacer. More than four leave none,
            // because repeat with a negative count runs zero times.
            row.forEach { episode ->
                EpisodeButton(
                    episode = episode,
                    selected = episode.id == target.episode?.id,
                    modifier = Modifier.weight(1f),
                ) {
                    // While cast.busy is true, the click skips selection but still clears the
                    // sheet and calls touch.
                    if (!cast.busy) selectEpisode(episode)
                    sheet.value = null
                    touch(controls, interaction)
                }
            }
            // Pad the last row so every row has four equal-width slots
            repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
        }
}
