/*
 * Maps a list index to an item key by applying key to items[index].
 */
package com.galtedex.app

class FavoritesItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key.invoke(items[index])
}
