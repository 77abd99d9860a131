package com.galtedex.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import stubs.BackendStub
import stubs.DlnaRendererStub

/** The stand-ins from stubs/, started once per test sandbox; the yue.* settings point the app at them. */
object StandIns {
    /**
     * Lazy: the stub starts once per sandbox, and the properties are set before anyone can read
     * backend.
     */
    val backend: BackendStub by lazy {
        BackendStub.start().also {
            System.setProperty("yue.api", it.apiBase())
            System.setProperty("yue.adConfig", it.adConfigUrl())
            System.setProperty("yue.adTelemetry", it.adTelemetryUrl())
        }
    }
    /**
     * Kept separate so only tests that touch it start the renderer and set yue.ssdp.
     */
    val renderer: DlnaRendererStub by lazy { DlnaRendererStub.start().also { System.setProperty("yue.ssdp", it.ssdpAddress()) } }
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Agrees to the privacy notice when the app asks, then waits for the brand splash to go. */
fun ComposeTestRule.agreeAndEnter() {
    // Either the consent button appears, or the splash is gone because consent was given earlier.
    waitUntil(15_000) { onAllNodesWithText("同意并继续").fetchSemanticsNodes().isNotEmpty() || onAllNodesWithText("悦映集").fetchSemanticsNodes().isEmpty() }
    if (onAllNodesWithText("同意并继续").fetchSemanticsNodes().isNotEmpty()) onNodeWithText("同意并继续").performClick()
    waitUntil(15_000) { onAllNodesWithText("悦映集").fetchSemanticsNodes().isEmpty() }
}
