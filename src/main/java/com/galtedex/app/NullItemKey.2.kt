package com.galtedex.app

/**
 * Key selector that yields null for every item, whatever its value.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
