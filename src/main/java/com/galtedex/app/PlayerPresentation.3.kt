package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Episode selector button: shows the episode number, or "正片" for the main feature.
@Composable
private fun EpisodeButton(
    episode: Episode,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Modifier order matters: clip precedes background and clickable so both the fill and the
    // ripple stay rounded, and padding comes last so the padded area is tappable too. Unplayable
    // episodes ignore taps.
    Box(
        modifier
            .widthIn(min = 64.dp)
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) darkText else pageGray)
            .clickable(enabled = episode.playable, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center
    ) {
        // Number 0 also shows "正片", even without that title. Unplayable, unselected episodes get
        // muted text.
        Text(
            text = if (episode.title == "正片" || episode.number == 0) "正片" else episode.number.toString(),
            color = if (selected) Color.White else if (episode.playable) darkText else mutedText,
            fontSize = 14.sp,
            maxLines = 1
        )
    }
}
