/*
 * Draws one favorite entry inside a column: the title in bold dark text, then a left-aligned row
 * holding a detail button and a remove-favorite button. Each button gets its own click object,
 * built from the same id, title, store and shared version state.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class FavoriteRowContent(
    private val title: String,
    private val detail: (String) -> Unit,
    private val id: String,
    private val store: LocalStore,
    private val version: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(title, color = DarkText, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        Row(
            Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Clicking passes this entry's id to the detail callback.
            TextButton(onClick = FavoriteDetailClick(detail = detail, id = id)) { Text("详情") }
            // Calls store.toggleFavorite with this id and title, then increments version, so
            // anything that reads that state recomposes.
            TextButton(
                onClick = FavoriteToggleClick(store = store, id = id, title = title, version = version),
            ) { Text("取消收藏") }
        }
    }
}
