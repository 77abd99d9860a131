/*
 * Shows a cast error message as a single small line inside a lazy list item.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * One line in the theme's error color.
 */
@Composable
internal fun LazyItemScope.CastError(text: String) {
        // The 13sp size matches the device status line.
        Text(text = text, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
}
