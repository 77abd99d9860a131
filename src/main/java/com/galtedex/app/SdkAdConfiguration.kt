/*
 * Holds the ad SDK settings as one immutable value that callers can compare and copy as data.
 */
package com.galtedex.app

/**
 * enabled, appId, appKey and splashId have no defaults, so every caller must pass them.
 */
data class SdkAdConfiguration(
    val enabled: Boolean,
    val appId: String,
    val appKey: String,
    val splashId: String,
    val revision: String = "bundled",
    val ttlSeconds: Int = 900,
    val provider: String = "tobid",
    val environment: String = "production",
    val telemetryToken: String = "",
) {
    // Only enabled and revision are printed.
    override fun toString(): String = "SdkAdConfiguration(enabled=$enabled, revision=$revision)"
}
