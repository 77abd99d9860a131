package com.galtedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class RankingsErrorItem(
    errorDelegate: MutableState<Throwable?>,
    reloadDelegate: MutableIntState
) {
    private val errorDelegate = errorDelegate
    private val reloadDelegate = reloadDelegate

    @Composable
    operator fun invoke() {
        StatePanel(
            title = "榜单暂不可用",
            message = messageFor(errorDelegate.value),
            actionLabel = "重试",
            onAction = { reloadDelegate.intValue++ }
        )
    }
}
