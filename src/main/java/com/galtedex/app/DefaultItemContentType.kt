/*
 * Returns null for any item, so no item gets its own content type.
 */
package com.galtedex.app

private fun defaultItemContentType(item: Any?): Nothing? = null
