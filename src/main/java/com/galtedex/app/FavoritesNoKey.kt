package com.galtedex.app

// Default item key: no key for any item
object FavoritesNoKey : Function1<Any?, Void?> {
    /**
     * Returning null for every item leaves keys to position, so rows are matched by index.
     */
    override fun invoke(item: Any?) = null
}
