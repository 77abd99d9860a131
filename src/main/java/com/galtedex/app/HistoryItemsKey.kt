/*
 * Turns a per-item key function into an index-based one over items.
 */
package com.galtedex.app

internal class HistoryItemsKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
