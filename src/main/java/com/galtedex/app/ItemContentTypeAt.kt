/*
 * Turns a per-row content-type function into a lookup by index that reads the row from items.
 */
package com.galtedex.app

@Suppress("ObjectPropertyNaming")
internal class ItemContentTypeAt(
    private val contentType: ((List<Episode>) -> Any?),
    private val items: List<List<Episode>>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
