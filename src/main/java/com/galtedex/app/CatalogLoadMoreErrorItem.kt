/*
 * Shows the panel for a failed next-page load, with its message taken from moreError. Its retry is
 * a CatalogLoadMoreRetry that forwards the same state holders to catalogScreenLoadMore, so a retry
 * writes into the cursor, loading flag, rows, hero and error that this item and its siblings read.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class CatalogLoadMoreErrorItem(
    private val category: MutableState<String>,
    private val isHome: Boolean,
    private val scope: CoroutineScope,
    private val api: YueApi,
    private val moreError: MutableState<Throwable?>,
    private val cursor: MutableState<String?>,
    private val loadingMore: MutableState<Boolean>,
    private val revision: MutableIntState,
    private val rows: MutableState<List<Series>>,
    private val hero: MutableState<Series?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val message = messageFor(moreError.value)
        // Only category, isHome, scope and api key this remember; the other holders stay as
        // captured when the retry was first built.
        val retry = remember(category, isHome, scope, api) {
            CatalogLoadMoreRetry(
                isHome = isHome,
                scope = scope,
                cursor = cursor,
                loadingMore = loadingMore,
                category = category,
                revision = revision,
                api = api,
                moreError = moreError,
                rows = rows,
                hero = hero,
            )
        }
        StatePanel(
            title = "加载更多失败",
            message = message,
            actionLabel = "重试",
            onAction = retry,
        )
    }
}
