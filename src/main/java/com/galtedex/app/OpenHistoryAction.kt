/*
 * Wraps one history row as a no-argument callback that first saves the row's progress to the local
 * store, then passes the row to openHistory.
 */
package com.galtedex.app

internal class OpenHistoryAction(
    private val store: LocalStore,
    private val row: History,
    private val openHistory: (History) -> Unit,
) : () -> Unit {
    override fun invoke() {
        store.saveProgress(
            row.mediaKey,
            row.seriesId,
            row.episodeId,
            null,
            row.title,
            row.positionMs,
            row.durationMs,
            row.completed,
            row.coverUrl,
        )
        openHistory(row)
    }
}
