/*
 * Starts MainActivity under Robolectric with native graphics on a 360 by 760 dp xhdpi screen, with
 * Conscrypt off. The test marks the connection as Wi-Fi, goes through consent with agreeAndEnter,
 * and waits for the home content. It checks that the home endpoint was requested, then draws the
 * decor view into a bitmap and writes it as PNG. The path comes from the start.png system
 * property, or target/start.png if that is unset.
 */
package com.galtedex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The start: MainActivity against the stand-ins, through consent, to the home tab; saved as target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartTest {
    /**
     * Touching both lazy properties starts the backend and renderer and sets the yue.* system
     * properties before the rule launches MainActivity.
     */
    companion object { @BeforeClass @JvmStatic fun standIns() { StandIns.backend; StandIns.renderer } }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTheHomeTabFromTheStandIn() {
        // The phone's Wi-Fi is the host's part: casting finds the renderer stand-in through it.
        val connectivity = app.activity.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetwork.newInstance(7)
        // Registers the network as a connected Wi-Fi network.
        shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Also gives it the Wi-Fi transport, so checks through either NetworkInfo or
        // NetworkCapabilities see Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        app.agreeAndEnter()
        app.waitForText("逆光而行")
        assertTrue(StandIns.backend.requests().any { it.startsWith("GET /api/v1/home") })
        // Gives pending work about a second of real time to settle before the screen is captured.
        repeat(10) { Thread.sleep(100); app.waitForIdle() }
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The quality argument does not affect PNG, which is lossless.
        File(System.getProperty("start.png", "target/start.png")).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
