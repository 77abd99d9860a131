/*
 * A lazy list item that shows the local-video screen title and subtitle, with a "←" action that
 * calls back.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LocalScreenTitleItem(
    private val back: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        ScreenTitle("本地视频", "只访问你主动选择的文件", "←", back)
    }
}
