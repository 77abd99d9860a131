/*
 * Shows the catalog's empty state as a panel whose refresh action increments the shared revision
 * counter, the same retry signal the error item uses.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

internal class CatalogEmptyItem(
    private val revision: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Remembered without keys, so every recomposition passes the same lambda instance.
        val retry = remember { { revision.intValue += 1 } }
        StatePanel(
            title = "暂无内容",
            message = "这个分类暂时没有可展示的内容。",
            actionLabel = "刷新",
            onAction = retry,
        )
    }
}
