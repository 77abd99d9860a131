/*
 * Renders one precomputed row of series posters, picked by index, passing the related-open
 * callback through.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.PosterGridRowItem(
    rows: List<List<Series>>,
    openRelated: (String) -> Unit,
    index: Int
) {
    PosterGridRow(rows[index], onOpenRelated = openRelated)
}
