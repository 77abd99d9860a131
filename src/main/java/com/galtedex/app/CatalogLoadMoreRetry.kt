/*
 * Wraps the arguments for catalogScreenLoadMore in a no-argument function object, so a load-more
 * request can be passed wherever a () -> Unit is expected, such as onAction.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CatalogLoadMoreRetry(
    private val isHome: Boolean,
    private val scope: CoroutineScope,
    private val cursor: MutableState<String?>,
    private val loadingMore: MutableState<Boolean>,
    private val category: MutableState<String>,
    private val revision: MutableIntState,
    private val api: YueApi,
    private val moreError: MutableState<Throwable?>,
    private val rows: MutableState<List<Series>>,
    private val hero: MutableState<Series?>,
) : () -> Unit {
    override fun invoke() {
        // The arguments follow the function's parameter order, not the constructor order, so any
        // reordering must keep them matched by position.
        catalogScreenLoadMore(isHome, scope, cursor, loadingMore, category, revision, api, moreError, rows, hero)
    }
}
