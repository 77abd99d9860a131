/*
 * Validates a loosely typed field map into an SdkAdConfiguration, returning null on any mismatch,
 * and chooses between cached and bundled configurations. choose falls back to the bundled one when
 * an enabled cached result has outlived its TTL.
 */
package com.galtedex.app

object AdConfigurationPolicy {
    fun decode(
        fields: Map<String, Any?>,
        packageName: String,
        clientKey: String,
        allowTest: Boolean = false,
    ): SdkAdConfiguration? {
        val version = fields["schemaVersion"]
        val provider = fields["provider"] as? String ?: return null
        val environment = fields["environment"] as? String ?: return null
        // Schema 2 allows only tobid, while schema 3 allows sigmob or tobid; the test environment
        // passes only when allowTest is set.
        if (version !in setOf(2, 3) || fields["packageName"] != packageName || fields["clientKey"] != clientKey ||
            provider !in setOf("sigmob", "tobid") || (version == 2 && provider != "tobid") ||
            (environment != "production" && !(allowTest && environment == "test"))
        ) {
            return null
        }
        val enabled = fields["enabled"] as? Boolean ?: return null
        val revision = (fields["revision"] as? String)?.takeIf { it.matches(Regex("[A-Za-z0-9._-]{1,64}")) } ?: return null
        // Must be an Int in 60..86400, so a value of 30 or one stored as a Long returns null.
        val ttl = fields["ttlSeconds"] as? Int ?: return null
        if (ttl !in 60..86_400) return null
        val appId = fields["appId"] as? String ?: ""
        val appKey = fields["appKey"] as? String ?: ""
        val slotId = fields["splashId"] as? String ?: ""
        // Credentials are checked only when enabled: tobid needs an empty appKey and a numeric
        // slot, while sigmob needs an alphanumeric key of 8 to 128 characters.
        if (enabled && (
            !appId.matches(Regex("[0-9]{1,12}")) ||
            if (provider == "tobid") appKey.isNotEmpty() || !slotId.matches(Regex("[0-9]{1,32}"))
            else !appKey.matches(Regex("[A-Za-z0-9]{8,128}")) || !slotId.matches(Regex("[A-Za-z0-9]{1,64}"))
        )) return null
        val telemetryToken = fields["telemetryToken"] as? String ?: ""
        if (telemetryToken.length > 4096) return null
        return SdkAdConfiguration(enabled, appId, appKey, slotId, revision, ttl, provider, environment, telemetryToken)
    }

    fun choose(cached: SdkAdConfiguration?, savedAt: Long, now: Long, bundled: SdkAdConfiguration): SdkAdConfiguration =
        cached.takeIf {
            // A disabled cache is kept at any age, and a null one falls to bundled. An enabled
            // cache needs savedAt not ahead of now and an age within its TTL, so a TTL of 600
            // allows 600000 ms.
            it == null || !it.enabled || (savedAt > 0 && now >= savedAt && now - savedAt <= it.ttlSeconds * 1_000L)
        } ?: bundled
}
