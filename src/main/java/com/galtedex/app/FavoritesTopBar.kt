/*
 * Renders the favorites screen header as a lazy-list item, passing a title, subtitle, arrow glyph
 * and back callback to ScreenTitle.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FavoritesTopBar(
    private val back: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ScreenTitle("追剧收藏", "保存在当前设备", "←", back)
    }
}
