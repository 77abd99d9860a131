package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Implements the lazy item content lambda as a class, so it can be passed straight to item() and
 * shows one line in the theme's error color.
 */
internal class CastSheetErrorText(private val text: String) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        Text(text = text, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }
}
