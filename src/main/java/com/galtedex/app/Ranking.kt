/*
 * Holds a ranking list of series with its update time as text.
 */
package com.galtedex.app

data class Ranking(val updatedAt: String, val items: List<Series>)
