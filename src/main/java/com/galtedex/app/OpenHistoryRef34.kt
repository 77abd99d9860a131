package com.galtedex.app

/**
 * Captures store, api, play target and navigation state so a history entry can be reopened through
 * YueApp.openHistory with one argument.
 */
internal class OpenHistoryRef34(private val store: LocalStore, private val api: YueApi, private val playTarget: androidx.compose.runtime.MutableState<PlayTarget?>, private val stack: androidx.compose.runtime.snapshots.SnapshotStateList<String>, private val route: androidx.compose.runtime.MutableState<String>, private val seriesId: androidx.compose.runtime.MutableState<String>) : Function1<History, Unit> {
    override fun invoke(p1: History) {
        YueApp.openHistory(store, api, playTarget, stack, route, seriesId, p1)
    }
}
