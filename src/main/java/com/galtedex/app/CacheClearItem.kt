/*
 * Renders a settings card whose button empties the app cache directory and the cover cache, logs
 * the change, and sets a caller-owned flag so the button label confirms it.
 */
package com.galtedex.app

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

class CacheClearItem(
    private val context: Context,
    private val api: YueApi,
    private val cleared: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        GlassPanel(Modifier.fillMaxWidth()) {
            Text("清除缓存", color = DarkText)
            Text("不会清除收藏、历史、本地索引和文件授权", color = MutedText, fontSize = 12.sp)
            // Deletes each child of cacheDir but keeps the directory itself; if listFiles returns
            // null, no files are deleted here.
            TextButton(onClick = {
                context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                clearCoverCache()
                api.accounts?.event("setting_change", detail = "cache_clear")
                cleared.value = true
            }) {
                // Nothing here resets cleared, so the label stays confirmed until its owner
                // changes it.
                Text(if (cleared.value) "缓存已清理" else "清理缓存", color = Coral)
            }
        }
    }
}
