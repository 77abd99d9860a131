/*
 * Shows the settings title as a lazy-list item; its back arrow runs the supplied back callback.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

    private class SettingsTitleItem(private val back: () -> Unit) {
        @Composable
        fun invoke(itemScope: LazyItemScope) {
            ScreenTitle("设置", "播放与隐私", "←", back)
        }
    }
