/*
 * Turns a per-row key function into a lookup by index that reads the row from items.
 */
package com.galtedex.app

@Suppress("ObjectPropertyNaming")
internal class ItemKeyAt(
    private val key: (List<Episode>) -> Any,
    private val items: List<List<Episode>>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
