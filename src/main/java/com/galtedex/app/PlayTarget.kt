/*
 * Bundles an optional local video, series and episode to play, each defaulting to null.
 */
package com.galtedex.app

data class PlayTarget(val local: LocalVideo? = null, val series: Series? = null, val episode: Episode? = null)
