/*
 * Renders the favorites item at a given index as a full-width glass panel that holds that entry's
 * row content.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier

class FavoritesItemContent(
    private val items: List<Any?>,
    private val detail: (String) -> Unit,
    private val store: LocalStore,
    private val version: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item must be a Pair of id then title; a non-Pair item fails this cast with
        // ClassCastException.
        val (id, title) = items[index] as Pair<String, String>
        GlassPanel(Modifier.fillMaxWidth()) { FavoriteRowContent(title, detail, id, store, version)(this) }
    }
}
