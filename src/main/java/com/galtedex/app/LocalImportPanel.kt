/*
 * Fills the column scope of a card with the local-import prompt: a bold 20sp heading, a smaller
 * 13sp subtitle in the muted color, and a full-width PrimaryAction for picking a video.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LocalImportPanel(
    private val onImport: () -> Unit
) {
    @Composable
    operator fun invoke(panelScope: ColumnScope) {
        // Both texts use a bare Modifier, so they take only the width their content needs, while
        // the button stretches to full width.
        Text(
            text = "导入手机里的视频",
            modifier = Modifier,
            color = DarkText,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        // A small 6dp gap keeps the subtitle close to its heading.
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "支持系统文件选择器提供的视频文件",
            modifier = Modifier,
            color = MutedText,
            fontSize = 13.sp
        )
        // A larger 16dp gap sets the button apart from the text above it.
        Spacer(modifier = Modifier.height(16.dp))
        // onImport is passed straight through as the click handler.
        PrimaryAction("选择视频", onImport, Modifier.fillMaxWidth())
    }
}
