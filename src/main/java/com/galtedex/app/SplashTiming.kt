package com.galtedex.app

/** Splash slot arithmetic; the remaining time is never negative. */
object SplashTiming {
    /**
     * Both values are in milliseconds.
     */
    const val LOAD_MS = 4_000L
    const val TOTAL_MS = 10_000L

    /**
     * Elapsed time is clamped at zero so a clock earlier than startedAt never adds time, e.g.
     * start 1000, now 4000 leaves 7000.
     */
    fun remaining(startedAt: Long, now: Long, totalMs: Long = TOTAL_MS) =
        (totalMs - (now - startedAt).coerceAtLeast(0L)).coerceAtLeast(0L)
}
