/*
 * Click handler that opens the detail view by passing its stored id to the detail callback.
 */
package com.galtedex.app

internal class FavoriteDetailClick(
    private val detail: (String) -> Unit,
    private val id: String,
) : (() -> Unit) {
    override fun invoke() {
        detail(id)
    }
}
