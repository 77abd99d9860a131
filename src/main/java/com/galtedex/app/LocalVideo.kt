/*
 * Holds one imported video as read by localVideos; progress fields read 0 when no history exists.
 */
package com.galtedex.app

data class LocalVideo(val uri: String, val name: String, val mime: String?, val positionMs: Long, val durationMs: Long)
