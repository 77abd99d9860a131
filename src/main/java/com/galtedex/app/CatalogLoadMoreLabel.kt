/*
 * Labels the load-more row, switching to the loading text while loadingMore is true.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CatalogLoadMoreLabel(
    private val loadingMore: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading the flag during composition keeps the text in step with it.
        Text(text = if (loadingMore.value) "正在加载…" else "加载更多", color = MutedText)
    }
}
