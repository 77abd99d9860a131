/*
 * Picks the history row's button label from row.completed: one label for completed rows, another
 * for unfinished ones, both drawn in coral.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class HistoryButtonLabel(
    private val row: History,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val label = if (row.completed) "重新打开" else "继续观看"
        Text(label, color = Coral)
    }
}
