/*
 * Renders the playback quality picker: a heading, then a horizontally scrolling row with one chip
 * per quality the session offers, marking the chip whose id equals the desired quality and
 * reporting taps by id.
 */
package com.galtedex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.QualityRow(session: PlaybackSession, desiredQuality: String, onQuality: (String) -> Unit) {
    SectionHeading("播放画质")
    val scroll = rememberScrollState()
    Row(Modifier.horizontalScroll(scroll), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        for (quality in session.qualities) {
            // If no id matches, no chip is selected.
            ChoiceChip(quality.label, quality.id == desiredQuality, onClick = { onQuality(quality.id) })
        }
    }
}
