/*
 * Tracks one ad attempt through a one-way stage sequence so that each callback can act at most
 * once. Loading must start before presenting, and a finished attempt never changes stage again.
 */
package com.galtedex.app

/** Prevents duplicate callbacks and stale presentation after backgrounding. */
class AdAttempt {
    enum class Stage { INITIALIZING, LOADING, SHOWING, FINISHED }

    var stage = Stage.INITIALIZING
        private set

    fun beginLoading(): Boolean {
        if (stage != Stage.INITIALIZING) return false
        stage = Stage.LOADING
        return true
    }

    fun canPresent(
        brandReady: Boolean,
        foreground: Boolean,
        ready: Boolean,
        requested: Boolean
    ): Boolean = stage == Stage.LOADING && brandReady && foreground && ready && !requested

    fun show(foreground: Boolean): Boolean {
        if (stage != Stage.LOADING) return false
        // Arriving in the background while loading ends the attempt, so the ad is not shown later.
        if (!foreground) { finish(); return false }
        stage = Stage.SHOWING
        return true
    }

    /**
     * Only a pending load times out; an ad already showing is left to finish normally.
     */
    fun timeout(): Boolean = if (stage == Stage.LOADING) finish() else false
    /**
     * Returns true only for the first call, so the caller runs completion work once.
     */
    fun finish(): Boolean = if (stage == Stage.FINISHED) false else { stage = Stage.FINISHED; true }
}
