package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

/**
 * Item body shown when loading another page fails; it offers a retry that calls loadMore with the
 * same shared states.
 */
private class LoadMoreErrorItem(
    private val submitted: MutableState<String>,
    private val scope: CoroutineScope,
    private val api: YueApi,
    private val moreError: MutableState<Throwable?>,
    private val results: MutableState<Page>,
    private val reload: MutableIntState,
    private val loadingMore: MutableState<Boolean>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Bit 0 set or bit 4 clear means the inputs may differ, so the body must run; otherwise
        // the whole group is skipped.
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1074305495,
                    changed,
                    -1,
                    "com.galtedex.app.SearchScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CatalogScreens.kt:220)"
                )
            }
            // Text comes from the latest load-more failure, which may be null.
            val message = messageFor(moreError.value)
            composer.startReplaceGroup(-1224400529)
            // The retry action is remembered and rebuilt when the query, scope or api changes.
            val invalid = composer.changed(submitted) or
                composer.changedInstance(scope) or
                composer.changedInstance(api)
            var action = composer.rememberedValue()
            // Composer.Empty marks the first composition, when nothing has been stored yet.
            if (invalid || action === Composer.Empty) {
                action = {
                    loadMore(scope, results, submitted, reload, loadingMore, api, moreError)
                }
                composer.updateRememberedValue(action)
            }
            @Suppress("UNCHECKED_CAST")
            val retry = action as () -> Unit
            composer.endReplaceGroup()
            // Title, message and button label are fixed; the retry lambda is the remembered one,
            // so its identity is stable between frames.
            StatePanel(
                "加载更多失败",
                message,
                "重试",
                retry,
                composer,
                390,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
