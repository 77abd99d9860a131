package com.galtedex.app

// Plays at double speed while held and restores the earlier speed on release.
internal class HoldPlaybackSpeed(
    private val read: () -> Float,
    private val write: (Float) -> Unit
) {
    /**
     * Non-null only while held, so a repeated begin cannot overwrite the saved speed with 2.
     */
    private var previous: Float? = null
    val active: Boolean get() = previous != null

    fun begin() {
        if (previous == null) {
            previous = read()
            write(2f)
        }
    }

    fun end() {
        // end without a matching begin does nothing.
        val speed = previous ?: return
        previous = null
        write(speed)
    }
}
