package com.galtedex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Panel body inviting the user to import a video; the button calls onImport.
 */
internal class LocalImportPanel(
    private val onImport: () -> Unit
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        panelScope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // Skips the panel body when the column scope is unchanged and the composer is skipping.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1020994128,
                changed,
                -1,
                "com.galtedex.app.LocalScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:201)"
            )
        }
        Text(
            text = "导入手机里的视频",
            modifier = Modifier,
            color = darkText,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        // 6 dp gap between the heading and the caption.
        Spacer(modifier = Modifier.height(6.dp), composer, 0x6)
        Text(
            text = "支持系统文件选择器提供的视频文件",
            modifier = Modifier,
            color = mutedText,
            fontSize = 13.sp
        )
        // Larger 16 dp gap separates the caption from the button.
        Spacer(modifier = Modifier.height(16.dp), composer, 0x6)
        // 0x8 flags a default argument in PrimaryAction's own mask; onImport is passed straight
        // through as the click handler.
        PrimaryAction("选择视频", onImport, Modifier.fillMaxWidth(), false, composer, 0x186, 0x8)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
