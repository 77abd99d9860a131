package com.galtedex.app

/**
 * One episode of a series; unavailableReason is null when nothing blocks it.
 */
data class Episode(
    val id: String,
    val number: Int,
    val title: String,
    val playable: Boolean,
    val durationMs: Long,
    val unavailableReason: String?
)
