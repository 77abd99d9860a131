/*
 * Renders the local-import panel as a lazy list item inside a full-width GlassPanel, passing
 * onImport straight through to it.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class LocalImportItem(
    private val onImport: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        GlassPanel(Modifier.fillMaxWidth()) { LocalImportPanel(onImport)(this) }
    }
}
