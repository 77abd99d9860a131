package com.galtedex.app

import androidx.compose.runtime.MutableIntState

internal class FavoriteToggleClick(
    private val store: LocalStore,
    private val id: String,
    private val title: String,
    private val version: MutableIntState,
) : (() -> Unit) {
    /**
     * Toggles in the store first, then bumps the version so the next read of the list sees the
     * change.
     */
    override fun invoke() {
        store.toggleFavorite(id, title)
        // Bump the version so the favorites list is read again
        version.intValue++
    }
}
