package com.galtedex.app

// Default content type for lazy list items: none.
object NullTypeLambda : Function1<Any?, Nothing?> {
    /**
     * Returning null leaves every item untyped, so lazy lists may reuse compositions across all
     * items.
     */
    override fun invoke(item: Any?): Nothing? = null
}
