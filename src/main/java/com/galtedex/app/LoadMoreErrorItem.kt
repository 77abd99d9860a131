/*
 * Draws the error row shown when loading more results fails. It shows a message for the stored
 * error and a retry button. The button calls loadMore with the shared query, page, reload counter,
 * loading flag and error states.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class LoadMoreErrorItem(
    private val submitted: MutableState<String>,
    private val scope: CoroutineScope,
    private val api: YueApi,
    private val moreError: MutableState<Throwable?>,
    private val results: MutableState<Page>,
    private val reload: MutableIntState,
    private val loadingMore: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // Reading moreError.value here makes this item recompose when the error changes; the value
        // may be null.
        val message = messageFor(moreError.value)
        // The retry action is remembered and rebuilt when the query, scope or api changes.
        val retry = remember(submitted, scope, api) {
            {
                loadMore(scope, results, submitted, reload, loadingMore, api, moreError)
            }
        }
        StatePanel(
            "加载更多失败",
            message,
            "重试",
            retry
        )
    }
}
