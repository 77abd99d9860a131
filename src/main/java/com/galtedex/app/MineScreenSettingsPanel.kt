/*
 * Builds a panel of three tappable rows separated by dividers. The first two rows forward straight
 * to the browse and settings callbacks, and the third writes to the shared about state.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class MineScreenSettingsPanel(
    private val browse: () -> Unit,
    private val settings: () -> Unit,
    private val about: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        GlassPanel(modifier = Modifier.fillMaxWidth()) {
            ProfileRow(
                icon = "filter",
                title = "分类片库",
                onClick = browse
            )
            HorizontalDivider(color = SoftLine)
            ProfileRow(
                icon = "settings",
                title = "播放与隐私设置",
                onClick = settings
            )
            HorizontalDivider(color = SoftLine)
            // This row changes state instead of calling a callback, so whatever reads about will
            // react. The panel only ever sets it to true and leaves resetting it to its reader.
            ProfileRow(
                icon = "info",
                title = "关于悦映集",
                onClick = { about.value = true }
            )
        }
    }
}
