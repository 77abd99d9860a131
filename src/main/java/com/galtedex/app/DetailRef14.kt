package com.galtedex.app

/**
 * Captures the api and navigation state so a screen can open a series detail by id without holding
 * them itself.
 */
internal class DetailRef14(private val api: YueApi, private val seriesId: androidx.compose.runtime.MutableState<String>, private val stack: androidx.compose.runtime.snapshots.SnapshotStateList<String>, private val route: androidx.compose.runtime.MutableState<String>) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        YueApp.detail(api, seriesId, stack, route, p1)
    }
}
