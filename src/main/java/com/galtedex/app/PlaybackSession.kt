package com.galtedex.app

import java.time.Instant

/**
 * A playback session; ownerToken is the account token the session was opened with.
 */
data class PlaybackSession(
    val manifestUrl: String,
    val sessionId: String,
    val expiresAt: Instant,
    val qualities: List<Quality>,
    val defaultQuality: String,
    val viewingId: String?,
    val ownerToken: String? = null
)
