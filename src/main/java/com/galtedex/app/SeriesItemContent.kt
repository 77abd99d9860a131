/*
 * Draws the series card at a list index and sends its clicks to the detail callback.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class SeriesItemContent(
    private val items: List<Series>,
    private val detail: (Series) -> Unit
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val series = items[index]
        // Remembered per detail and series, so the click lambda stays the same across
        // recompositions.
        val onClick = remember(detail, series) { { detail(series) } }
        SeriesCard(
            series,
            onClick
        )
    }
}
