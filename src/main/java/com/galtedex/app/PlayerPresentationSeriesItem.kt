/*
 * Builds the header for the player page. It shows a title row with an optional synopsis button,
 * then a horizontally scrolling strip of grey badges. The title falls back from the series title
 * to the local file's name, then to an empty string, so the header still renders for local
 * playback. The synopsis button and the badge strip both appear only when series is non-null. The
 * button only sets synopsisOpen to true, and other code reading that state decides what opens.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.SeriesHeader(
    series: Series?, target: PlayTarget,
    synopsisOpen: MutableState<Boolean>
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) gives the title the width left over after the button. Long titles are cut at
        // two lines with an ellipsis.
        Text(
            series?.title ?: target.local?.name ?: "",
            color = DarkText,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        if (series != null) {
            TextButton(
                onClick = { synopsisOpen.value = true },
                content = { Text("简介 ›") }
            )
        }
    }
    series?.let {
        // horizontalScroll lets the badges run past the screen width instead of wrapping.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // listOfNotNull drops missing parts, such as a null year, null or blank genres, or a
            // status seriesBadge doesn't map. For example, year 2021, null genres, status
            // "ongoing" and episodeCount 12 yield two badges: "2021" and "更新至 12 集".
            listOfNotNull(
                it.year?.toString(), it.genres?.takeIf(String::isNotBlank),
                seriesBadge(it)
            ).forEach { badge ->
                Text(
                    badge,
                    Modifier
                        .background(PageGray, RoundedCornerShape(7.dp))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = MutedText,
                    fontSize = 12.sp
                )
            }
        }
    }
}

// Status badge: a finished series shows its episode count, an ongoing one how far it has got.
internal fun seriesBadge(series: Series): String? = when (series.status) {
    "completed" -> "已完结 · 全 ${series.episodeCount} 集"
    "ongoing" -> "更新至 ${series.episodeCount} 集"
    else -> null
}
