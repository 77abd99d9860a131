/*
 * Click handler that passes its stored History row to the open callback.
 */
package com.galtedex.app

internal class HistoryOpenClick(
    private val open: (History) -> Unit,
    private val row: History,
) : (() -> Unit) {
    override fun invoke() {
        open(row)
    }
}
