/*
 * Renders the history screen header as a lazy-list item, passing a title, subtitle, arrow glyph
 * and back callback to ScreenTitle.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HistoryTopBar(
    private val back: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ScreenTitle("观看历史", "按最近观看排序", "←", back)
    }
}
