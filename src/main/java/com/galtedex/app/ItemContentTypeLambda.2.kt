package com.galtedex.app

// Maps a lazy list index to the content type of the item at that index.
private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Keys and content types are read from the same list, so indices must agree.
     */
    override fun invoke(value: Int): Any = contentType(items[value])
}
