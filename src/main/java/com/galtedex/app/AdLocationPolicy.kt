/*
 * Pure functions: effective precision from the choice and the system conditions, validity of a
 * fix, and coordinate rounding, e.g. approximate(31.2345) gives 3123.45, rounded to 3123, then
 * 31.23. MAX_AGE_MS is 300_000, five minutes.
 */
package com.galtedex.app

/** Pure location privacy decisions; no Android objects are involved. */
object AdLocationPolicy {
    const val OFF = 0
    const val APPROXIMATE = 1
    const val PRECISE = 2
    const val MAX_AGE_MS = 5L * 60_000L

    fun valid(latitude: Double, longitude: Double, accuracy: Float, ageMs: Long): Boolean =
        latitude.isFinite() && latitude in -90.0..90.0 &&
            longitude.isFinite() && longitude in -180.0..180.0 &&
            accuracy.isFinite() && accuracy > 0f &&
            ageMs in 0..MAX_AGE_MS

    /** Rounds to two decimals, roughly 1.1 km cells. */
    fun approximate(value: Double): Double = kotlin.math.round(value * 100.0) / 100.0
    fun precision(choice: Int, adsAllowed: Boolean, foreground: Boolean,
        systemEnabled: Boolean, coarseGranted: Boolean, fineGranted: Boolean): Int =
        if (adsAllowed && foreground && systemEnabled && coarseGranted)
            /**
             * PRECISE without fine permission falls back to APPROXIMATE; any other choice value
             * gives OFF.
             */
            when { choice == PRECISE && fineGranted -> PRECISE; choice == PRECISE || choice == APPROXIMATE -> APPROXIMATE; else -> OFF }
        else OFF
}
