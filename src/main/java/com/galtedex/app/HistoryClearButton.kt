package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HistoryClearButton(
    private val confirmClear: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // Only raises the confirm flag; the history is not cleared here.
        TextButton(
            onClick = { this@HistoryClearButton.confirmClear.value = true },
            content = `ComposableSingletons$MainActivityKt`.`lambda$_989876815`,
        )
    }
}
