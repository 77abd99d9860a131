package com.galtedex.app

// Maps a lazy list index to the key of the item at that index.
private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Index must be within items; an out-of-range index throws from the list lookup.
     */
    override fun invoke(value: Int): Any = key(items[value])
}
