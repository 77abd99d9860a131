/*
 * Shows the rankings error panel with text derived from the current error and a retry action.
 */
package com.galtedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class RankingsErrorItem(
    private val error: MutableState<Throwable?>,
    private val reload: MutableIntState
) {
    @Composable
    operator fun invoke() {
        StatePanel(
            title = "榜单暂不可用",
            message = messageFor(error.value),
            actionLabel = "重试",
            onAction = { reload.intValue++ }
        )
    }
}
