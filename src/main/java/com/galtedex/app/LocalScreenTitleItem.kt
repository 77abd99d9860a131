package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * First list item of the local screen: a title with a back arrow that calls back.
 */
internal class LocalScreenTitleItem(
    private val back: () -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Skips the title when the item scope is unchanged and the composer is skipping.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -444431155,
                changed,
                -1,
                "com.galtedex.app.LocalScreen.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:199)"
            )
        }
        // 0x1b6 marks the first four arguments as static; 0x0 means no default arguments are used.
        ScreenTitle("本地视频", "只访问你主动选择的文件", "←", back, composer, 0x1b6, 0x0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
