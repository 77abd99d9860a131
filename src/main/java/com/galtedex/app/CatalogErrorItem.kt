package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Error row for the catalog list; retrying only bumps the revision counter, so whatever reads that
 * revision is what actually reloads.
 */
private class CatalogErrorItem(
    private val error: MutableState<Throwable?>,
    private val revision: MutableIntState,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        val message = messageFor(catalogScreenError(error))
        // Remembered without keys because the captured revision state object stays the same; the
        // lambda reads the current value each time it runs.
        val retry = remember { { setCatalogScreenRevision(revision, catalogScreenRevision(revision) + 1) } }
        StatePanel(
            title = "片单暂不可用",
            message = message,
            actionLabel = "重试",
            onAction = retry,
        )
    }
}
