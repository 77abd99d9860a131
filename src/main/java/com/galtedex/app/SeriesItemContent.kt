package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy list item body that draws one Series card and opens its detail on click.
 */
class SeriesItemContent(
    private val items: List<Series>,
    private val detail: (Series) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // When the caller has not settled a parameter's bits, compare it here: 4 or 32 mark
        // changed, 2 or 16 unchanged.
        if (changed and 6 == 0) {
            dirty =
                dirty or if (composer.changed(itemScope)) 4 else 2
        }
        if (changed and 48 == 0) {
            dirty =
                dirty or if (composer.changed(index)) 32 else 16
        }
        // Mask 147 against 146 means run unless both parameters are known unchanged and no forced
        // pass is requested.
        if (composer.shouldExecute(
                dirty and 147 != 146,
                dirty and 1
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Index comes from the lazy list and must be within items.
            val series = items[index]
            composer.startReplaceGroup(-385436985)
            composer.startReplaceGroup(-1633490746)
            // Rebuild the click lambda when detail or this series changes, so it never opens a
            // stale item.
            val invalid = composer.changed(detail) or composer.changedInstance(series)
            var action = composer.rememberedValue()
            if (invalid || action === Composer.Empty) {
                action = { detail(series) }
                composer.updateRememberedValue(action)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = action as () -> Unit
            composer.endReplaceGroup()
            SeriesCard(
                series,
                onClick,
                composer,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
