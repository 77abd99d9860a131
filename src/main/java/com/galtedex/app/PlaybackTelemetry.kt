package com.galtedex.app

import java.util.UUID

/**
 * Tracks one viewing and hands its progress to the sink (AccountManager.playback): viewing id,
 * sequence, watched ms, position, duration, completed, owner token, start time. Nothing is sent
 * until a session has given the viewing id.
 */
internal class PlaybackTelemetry(
    private val sink: (String, Long, Long, Long, Long, Boolean, String?, Long) -> Unit,
) {
    val clientViewId: String? = UUID.randomUUID().toString()
    private var viewingId: String? = null
    private var owner: String? = null
    private var startedAt = 0L
    private var sequence = 0L
    private var watchMs = 0L

    fun bind(viewingId: String?, ownerToken: String?) {
        this.viewingId = viewingId
        owner = ownerToken
    }

    fun start(positionMs: Long, durationMs: Long) {
        if (startedAt != 0L) return
        startedAt = System.currentTimeMillis()
        send(positionMs, durationMs, false)
    }

    fun tick(elapsedMs: Long, playing: Boolean) {
        if (playing) watchMs += elapsedMs
    }

    fun report(positionMs: Long, durationMs: Long, completed: Boolean) {
        if (startedAt != 0L) send(positionMs, durationMs, completed)
    }

    /** A replay from the end counts as a new viewing. */
    fun restart() {
        startedAt = 0L
        sequence = 0L
        watchMs = 0L
    }

    private fun send(positionMs: Long, durationMs: Long, completed: Boolean) {
        val id = viewingId ?: return
        sequence += 1
        sink(id, sequence, watchMs, positionMs, durationMs, completed, owner, startedAt)
    }
}
