/*
 * Shows a full-panel catalog error. The message is derived from the stored throwable through
 * messageFor, and retry increments the shared revision counter.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CatalogErrorItem(
    private val error: MutableState<Throwable?>,
    private val revision: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading error.value during composition makes this panel recompose whenever the stored
        // throwable changes.
        val message = messageFor(error.value)
        val retry = remember { { revision.intValue += 1 } }
        StatePanel(
            title = "片单暂不可用",
            message = message,
            actionLabel = "重试",
            onAction = retry,
        )
    }
}
