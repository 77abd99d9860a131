/*
 * Holds a list of series, an optional next cursor and an optional approximate total.
 */
package com.galtedex.app

data class Page(val items: List<Series>, val nextCursor: String?, val totalApprox: Int? = null)
