package com.galtedex.app

import androidx.compose.runtime.MutableIntState

internal class HistoryRemoveClick(
    private val store: LocalStore,
    private val row: History,
    private val version: MutableIntState,
) : (() -> Unit) {
    /**
     * Removes by media key, then bumps the version so the history list is read again.
     */
    override fun invoke() {
        store.removeHistory(row.mediaKey)
        // Bump the version so the history list is read again
        version.intValue++
    }
}
