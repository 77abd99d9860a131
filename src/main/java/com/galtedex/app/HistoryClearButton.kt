/*
 * Shows a clear-history button that only sets confirmClear to true. It removes nothing itself, so
 * whatever code reads that flag decides whether the history is cleared.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HistoryClearButton(
    private val confirmClear: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TextButton(
            onClick = { confirmClear.value = true },
        ) { Text("清空历史") }
    }
}
