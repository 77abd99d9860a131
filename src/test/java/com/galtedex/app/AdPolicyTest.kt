/*
 * Plain JUnit tests, with no Android runtime, for the splash ad's decision rules. fields builds a
 * valid sigmob config map and lets each case override single entries, and decode runs that map
 * through AdConfigurationPolicy against the expected package and client key. The other tests drive
 * the TTL choice between a cached and a bundled configuration, the AdAttempt stage machine, and
 * AdFailure's message text.
 */
package com.galtedex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules behind the splash ad: config acceptance and caching, attempt stages, failure text. */
class AdPolicyTest {
    /**
     * Later pairs in over replace same-named keys because map addition keeps the right-hand value,
     * so each case changes only what it names.
     */
    private fun fields(vararg over: Pair<String, Any?>) = mapOf<String, Any?>(
        "schemaVersion" to 3, "packageName" to "com.yingyu.player", "clientKey" to "yingyu-online", "provider" to "sigmob",
        "environment" to "production", "enabled" to true, "revision" to "r1", "ttlSeconds" to 600,
        "appId" to "31002", "appKey" to "a1b2c3d4e5f6", "splashId" to "e9f1") + over

    private fun decode(vararg over: Pair<String, Any?>) =
        AdConfigurationPolicy.decode(fields(*over), "com.yingyu.player", "yingyu-online")

    /**
     * A sigmob-shaped config is rejected under "tobid" until the tobid fields are supplied. A
     * disabled config passes with empty ids, while a wrong schema, key format, environment or
     * package fails.
     */
    @Test fun configIsCheckedPerProvider() {
        assertNotNull(decode())
        assertNull(decode("schemaVersion" to 2))
        assertNull(decode("appKey" to "bad key"))
        assertNull(decode("provider" to "tobid"))
        assertNotNull(decode("provider" to "tobid", "appKey" to "", "splashId" to "1000234"))
        assertNotNull(decode("enabled" to false, "appId" to "", "appKey" to "", "splashId" to ""))
        assertNull(decode("environment" to "test"))
        assertNull(decode("packageName" to "com.galtedex.app"))
    }

    /**
     * With ttlSeconds 600: 601_000 − 1_000 = 600_000 ms is exactly the TTL and keeps the cache,
     * one millisecond more falls back to bundled, and a third argument below the second (a clock
     * earlier than the fetch) also falls back.
     */
    @Test fun cachedConfigIsUsedOnlyWithinItsTtl() {
        val bundled = SdkAdConfiguration(false, "", "", "")
        val cached = decode()!!
        assertEquals(cached, AdConfigurationPolicy.choose(cached, 1_000, 601_000, bundled))
        assertEquals(bundled, AdConfigurationPolicy.choose(cached, 1_000, 601_001, bundled))
        assertEquals(bundled, AdConfigurationPolicy.choose(cached, 1_000, 999, bundled))
    }

    /**
     * Once shown, an attempt can no longer time out, and finish returns true only the first time.
     * Showing while not in the foreground is refused and finishes the attempt at once.
     */
    @Test fun attemptEndsOnceAndTimesOutOnlyWhileLoading() {
        val shown = AdAttempt().apply { beginLoading() }
        assertTrue(shown.show(foreground = true))
        assertFalse(shown.timeout())
        assertTrue(shown.finish()); assertFalse(shown.finish())
        val background = AdAttempt().apply { beginLoading() }
        assertFalse(background.show(foreground = false))
        assertEquals(AdAttempt.Stage.FINISHED, background.stage)
    }

    /**
     * When the extra text holds a JSON code, the message names the inner code and shows both
     * codes; without it, only the outer code appears in a generic message.
     */
    @Test fun wrappedSdkErrorIsNamedByItsInnerCode() {
        assertEquals("应用包名与广告平台登记不一致（600101 / 500442）", AdFailure.message(600_101, "{\"code\":500442}"))
        assertEquals("广告暂时不可用（600101）", AdFailure.message(600_101, null))
    }
}
