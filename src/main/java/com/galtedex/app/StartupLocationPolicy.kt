package com.galtedex.app

/** Decides whether the startup location prompt is shown or scheduled. */
object StartupLocationPolicy {
    /**
     * Prompts only when a prompt is pending, ads are on, and choice is still 0.
     */
    fun shouldPrompt(pending: Boolean, adsEnabled: Boolean, choice: Int): Boolean =
        pending && adsEnabled && choice == AdLocationPolicy.OFF

    /**
     * Schedules only on first use with ads on and choice still 0.
     */
    fun shouldSchedule(firstUse: Boolean, adsEnabled: Boolean, choice: Int): Boolean =
        firstUse && adsEnabled && choice == AdLocationPolicy.OFF
}
