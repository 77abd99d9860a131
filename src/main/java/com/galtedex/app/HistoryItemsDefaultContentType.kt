/*
 * A content-type function that ignores its item and always returns null.
 */
package com.galtedex.app

internal object HistoryItemsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
