package com.galtedex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Renders one history row as a glass panel with title, progress line and open/remove buttons.
 */
internal class HistoryItemContent(
    private val items: List<Any?>,
    private val open: (History) -> Unit,
    private val store: LocalStore,
    private val versionState: MutableIntState
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // Mark which arguments changed since the last composition
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Bits 0x30 do the same for the index: 0x20 changed, 0x10 unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // 0x92 means both arguments are known unchanged, so the body runs only when something
        // changed or the composer requests it; otherwise the whole group is skipped.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // The cast throws if the list holds anything other than History, so the list must
            // contain History values only.
            val history = items[index] as History
            // Replace group keeps this row's slot table apart, so the panel's remembered values
            // stay tied to this call site.
            composer.startReplaceGroup(-933209649)
            GlassPanel(
                Modifier.fillMaxWidth(),
                rememberComposableLambda(
                    -404812907,
                    true,
                    { _: ColumnScope, composer: Composer, changed: Int ->
                        if (changed and 0x11 == 0x10 && composer.skipping) {
                            composer.skipToGroupEnd()
                            return@rememberComposableLambda
                        }
                        if (isTraceInProgress()) {
                            traceEventStart(
                                -404812907,
                                changed,
                                -1,
                                "com.galtedex.app.HistoryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:252)"
                            )
                        }
                        Text(
                            text = history.title,
                            modifier = Modifier,
                            color = darkText,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // A completed entry shows a fixed label; otherwise position and duration
                        // are both shown through formatTime.
                        Text(
                            text = if (history.completed) {
                                "已看完"
                            } else {
                                "看到 ${ formatTime(history.positionMs) } / ${ formatTime(history.durationMs) }"
                            },
                            modifier = Modifier,
                            color = mutedText,
                            fontSize = 12.sp
                        )
                        Row(verticalAlignment = Alignment.Top) {
                            TextButton(
                                onClick = remember(open, history) { historyOpenAction(open, history) },
                                modifier = Modifier,
                                content = rememberComposableLambda(
                                    522709460,
                                    true,
                                    historyActionLabel(history),
                                    composer,
                                    0x36
                                )
                            )
                            TextButton(
                                onClick = remember(store, history) { historyRemoveAction(store, history, versionState) },
                                modifier = Modifier,
                                content = `ComposableSingletons$MainActivityKt`.`lambda$1128517885`
                            )
                        }
                        if (isTraceInProgress()) {
                            traceEventEnd()
                        }
                    },
                    composer,
                    0x36
                ),
                composer,
                0x36,
                0x0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the previously emitted row is reused as is.
            composer.skipToGroupEnd()
        }
    }
}
