/*
 * Playback position and duration, with a flag saying whether they are known.
 */
package com.galtedex.app

data class DlnaPosition(val position: Long, val duration: Long, val known: Boolean = true)
