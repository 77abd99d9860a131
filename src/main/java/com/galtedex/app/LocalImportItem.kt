package com.galtedex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier

/**
 * List item that wraps the import panel in a full-width glass panel.
 */
internal class LocalImportItem(
    private val onImport: () -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Skips the item when its scope is unchanged and the composer is skipping.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -861509002,
                changed,
                -1,
                "com.galtedex.app.LocalScreen.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:200)"
            )
        }
        GlassPanel(
            Modifier.fillMaxWidth(),
            rememberComposableLambda(
                -1020994128,
                true,
                LocalImportPanel(onImport),
                composer,
                0x36
            ),
            composer,
            0x36,
            0x0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
