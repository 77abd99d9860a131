/*
 * One playback record for an online episode or a local URI, with its position, duration and
 * whether it was completed.
 */
package com.galtedex.app

data class History(
    val mediaKey: String,
    val seriesId: String?,
    val episodeId: String?,
    val localUri: String?,
    val title: String,
    val positionMs: Long,
    val durationMs: Long,
    val completed: Boolean,
    val coverUrl: String = ""
)
