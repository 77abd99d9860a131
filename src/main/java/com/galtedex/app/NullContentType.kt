/*
 * Content-type function that gives every item the same null type.
 */
package com.galtedex.app

object NullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
