/*
 * Robolectric tests that launch MainActivity and drive the ad flow end to end against a backend
 * object whose served ad config and telemetry status each test chooses. Process-wide singletons
 * are reset by reflection before and after every test, consent is written straight to preferences,
 * and a polling helper advances the Compose clock and the main looper until a condition on the ad
 * status or the view tree holds. Covered: the consent dialog, splash display, no fill, load
 * timeout, disabled and invalid configs, queued telemetry, a manufacturer identifier provider,
 * location precision and the settings toggles.
 */
package com.galtedex.app

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.czhj.sdk.common.ClientMetadata
import com.sigmob.windad.WindAdStandIn
import com.sigmob.windad.WindAds
import com.velrilio.sdk.WindMillAd
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** Consent, the startup splash ad, identifiers, location and ad telemetry, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class AdsTest {
    /**
     * Touching StandIns.backend once before any test forces its initialization, so the backend
     * exists before the first launch.
     */
    companion object { @BeforeClass @JvmStatic fun standIns() { StandIns.backend } }
    private val backend = StandIns.backend

    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Process-wide state lives as long as the test JVM; each test starts, and leaves, as a fresh process would. */
    @Before fun freshProcess() {
        // getDeclaredField finds only fields declared on that exact class, so renaming one of
        // these fields makes every test fail here. Setting through the object instance also works
        // for Kotlin object singletons, whose backing fields are static.
        fun reset(owner: Any, name: String, value: Any?) =
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        reset(AdConfiguration, "resolved", null); reset(AdConfiguration, "failure", null)
        reset(YueAds, "ready", false); reset(YueAds, "initialization", null)
        reset(YueRuntime, "instance", null)
        reset(WindAds.sharedAds(), "started", false)
        // Resets the status text so endsWith checks cannot match a result left over from an
        // earlier test.
        YueAds.report("尚未请求广告")
        WindAdStandIn.noFill = false; WindAdStandIn.loadDelayMs = 0
        ClientMetadata.getInstance().defOAID = null
        AdIdentifiers.clear(); AdLocation.clear()
        // Every test starts with ads disabled and telemetry accepted (200); tests that need
        // otherwise change this after the reset.
        backend.setAdConfig("disabled"); backend.setAdTelemetryStatus(200)
    }

    private var scenario: ActivityScenario<MainActivity>? = null
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    /**
     * Resetting again after closing keeps this class's state from reaching other test classes in
     * the same JVM.
     */
    @After fun close() { scenario?.close(); freshProcess() }

    private fun consented() {
        // commit writes synchronously, so the consent flag is stored before the activity reads it.
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putBoolean("privacyAcceptedV1", true).commit()
        YueAds.decide(app, true)
    }

    /**
     * Each round advances the Compose clock by 100 ms, drains the main looper and sleeps 20 ms of
     * real time for background threads. The 10-second deadline is wall-clock time, and the failure
     * message includes the current status and last result.
     */
    private fun until(seconds: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: ${YueAds.status.value} / ${YueAds.lastResult.value}" }
            compose.mainClock.advanceTimeBy(100); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /**
     * Walks the whole window's View tree rather than Compose semantics nodes, so text in plain
     * Android views is found too; only views that are shown and match the text exactly are
     * returned.
     */
    private fun ActivityScenario<MainActivity>.views(text: String): List<View> {
        val found = mutableListOf<View>()
        onActivity { activity ->
            fun walk(v: View) {
                if (v is TextView && v.text.toString() == text && v.isShown) found += v
                if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
            }
            walk(activity.window.decorView)
        }
        return found
    }

    /** Runs the app with the served config until the ad is on screen, then skips it. */
    private fun splashShownAndSkipped(provider: String, ended: String) {
        consented(); backend.setAdConfig(provider)
        val scenario = launch()
        until { scenario.views("跳过").isNotEmpty() }
        assertTrue(YueAds.lastResult.value.endsWith("广告展示成功"))
        // single() also asserts that exactly one skip label is on screen.
        scenario.views("跳过").single().performClick()
        until { YueAds.lastResult.value.endsWith(ended) }
        // The splash is considered gone once no shown view carries the ad label.
        until { scenario.views("广告").isEmpty() }
    }

    /**
     * The toggle is checked before agreeing; the test then waits for an account token and for the
     * location prompt to appear.
     */
    @Test fun consentAgreeTurnsAdsOnAndSchedulesLocationPrompt() {
        launch()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("同意并继续").performClick()
        assertTrue(YueAds.allowed(app) && YueAds.personalized(app))
        until { YueRuntime.api(app).accounts?.token != null }
        until { runCatching { compose.onNodeWithText("广告位置服务").assertExists() }.isSuccess }
    }

    @Test fun consentRefuseFinishesTheActivity() {
        val scenario = launch()
        compose.onNodeWithText("不同意并退出").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
        assertFalse(YueAds.allowed(app))
    }

    @Test fun sigmobSplashIsShownAfterTheBrandSplashAndReportsEvents() {
        splashShownAndSkipped("sigmob", "广告已跳过")
        // Telemetry is sent asynchronously, so the test polls until all four event types have
        // reached the backend.
        until { backend.adEvents().map { it["type"] }.containsAll(listOf("init_success", "load_success", "impression", "skip")) }
        assertEquals("Sigmob 4.25.86", (backend.adEvents().first()["device"] as Map<*, *>)["sdkVersion"])
    }

    @Test fun tobidSplashGoesThroughTheMediationCore() {
        splashShownAndSkipped("tobid", "广告已关闭")
        // The status value is the assertion message, so a failure shows what the app reported.
        assertTrue(YueAds.status.value, YueAds.lastRequest.value.startsWith("tobid App 40001"))
        // Channel 9 is the value the app is expected to report for this load.
        until { backend.adEvents().any { it["type"] == "source_load_success" && (it["channelId"] as Number).toInt() == 9 } }
    }

    @Test fun noFillEndsTheSplashAndTheAppGoesOn() {
        consented(); backend.setAdConfig("sigmob"); WindAdStandIn.noFill = true
        launch()
        until { YueAds.lastResult.value.endsWith("当前没有可展示的广告（200000）") }
        // Reaching the settings entry shows the app stayed usable after the no-fill result.
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("播放与隐私设置").assertExists()
    }

    @Test fun loadTimeoutEndsTheSplash() {
        // A 60-second delay keeps the load pending, so the splash can only end through the app's
        // own timeout.
        consented(); backend.setAdConfig("sigmob"); WindAdStandIn.loadDelayMs = 60_000
        launch()
        until { YueAds.lastResult.value.endsWith("广告加载超时，已继续使用") }
    }

    /**
     * Relies on the disabled config set in freshProcess; the SDK must never have been started.
     */
    @Test fun disabledConfigKeepsAdsOff() {
        consented()
        launch()
        until { YueAds.lastResult.value.endsWith("开屏已由平台暂停，已继续使用") }
        assertFalse(WindAds.sharedAds().isStarted)
    }

    @Test fun invalidConfigKeepsAdsOff() {
        consented(); backend.setAdConfig("invalid")
        launch()
        until { YueAds.lastResult.value.endsWith("配置格式校验失败") }
        assertFalse(WindAds.sharedAds().isStarted)
    }

    /**
     * With the backend answering 503, the load_fail event must be in the queue file, and no queued
     * eventId may appear among the events the backend recorded.
     */
    @Test fun telemetryFailuresStayQueued() {
        backend.setAdTelemetryStatus(503)
        consented(); backend.setAdConfig("sigmob"); WindAdStandIn.noFill = true
        launch()
        val queue = File(app.filesDir, "ad-events-v1.json")
        until { queue.exists() && queue.readText().contains("\"load_fail\"") }
        // The queue file is a JSON array whose entries each hold an "event" object with an
        // eventId.
        val queued = JSONArray(queue.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it).getJSONObject("event").getString("eventId") } }
        assertTrue(backend.adEvents().none { it["eventId"] in queued })
    }

    /**
     * Answers every query with a single row whose value column holds oaid; the companion var lets
     * the test change the answer between prepare calls.
     */
    class VivoIds : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("value")).apply { addRow(arrayOf(oaid)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        companion object { var oaid = "" }
    }

    /**
     * The provider is registered under the authority the app looks up for this manufacturer. The
     * first value is withheld as invalid, the padded one is accepted with its spaces trimmed, and
     * refusing ads afterwards withholds the identifier again.
     */
    @Test fun vivoIdentifierFollowsThePolicy() = runBlocking {
        consented(); ShadowBuild.setManufacturer("vivo")
        Robolectric.setupContentProvider(VivoIds::class.java, "com.vivo.vms.IdProvider")
        shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            authority = "com.vivo.vms.IdProvider"; packageName = app.packageName; name = VivoIds::class.java.name })
        launch()
        VivoIds.oaid = "00000000-0000-0000-0000-000000000000"
        AdIdentifiers.prepare(app)
        assertEquals("OAID · vivo 系统服务 · 系统返回无效占位标识或限制访问", AdIdentifiers.summary)
        assertNull(AdIdentifiers.snapshot(app))
        VivoIds.oaid = " 1a2b3c4d5e6f7a8b9c0d "
        AdIdentifiers.prepare(app)
        assertEquals("1a2b3c4d5e6f7a8b9c0d", AdIdentifiers.snapshot(app))
        YueAds.decide(app, false)
        assertNull(AdIdentifiers.snapshot(app))
    }

    /**
     * The last known fix is 39.904211, 116.407395. With only coarse permission, PRECISE gives
     * latitude 39.9 (one decimal). After fine permission is granted, PRECISE returns the exact
     * 116.407395, while APPROXIMATE rounds it to 116.41 (two decimals). OFF returns no location at
     * all.
     */
    @Test fun locationPrecisionFollowsChoiceAndPermissions() {
        consented()
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 39.904211; longitude = 116.407395; accuracy = 20f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val scenario = launch()
        fun fix(choice: Int): Location? { var at: Location? = null
            // choose, request and snapshot run in one onActivity block so each fix reflects the
            // choice just made.
            scenario.onActivity { AdLocation.choose(it, choice); AdLocation.request(it); at = AdLocation.snapshot(it) }
            return at }
        assertNull(fix(AdLocationPolicy.OFF))
        assertEquals(39.9, fix(AdLocationPolicy.PRECISE)!!.latitude, 0.0)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(116.407395, fix(AdLocationPolicy.PRECISE)!!.longitude, 0.0)
        assertEquals(116.41, fix(AdLocationPolicy.APPROXIMATE)!!.longitude, 0.0)
    }

    @Test fun settingsTurnPersonalisedAdsAndAdsOff() {
        consented()
        launch()
        until { YueAds.lastResult.value.contains("开屏已由平台暂停") }
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("播放与隐私设置").performClick()
        // performScrollTo brings the toggle on screen in the long settings list before it is
        // clicked.
        compose.onNodeWithContentDescription("个性化广告").performScrollTo().performClick()
        assertTrue(YueAds.personalized(app))
        compose.onNodeWithContentDescription("普通广告").performScrollTo().performClick()
        assertEquals(PrivacyConsentPolicy.DISABLED, YueAds.decision(app))
        // Once ads are turned off, the personalization toggle can no longer be changed.
        compose.onNodeWithContentDescription("个性化广告").assertIsNotEnabled()
    }
}
