/*
 * Compose UI tests that launch MainActivity under Robolectric, with native graphics and a fixed
 * 360×760 dp xhdpi screen. Before each test, agreeAndEnter gets past the consent step. Tests then
 * move between tabs by content description, and check either the text on screen or the request
 * lines that StandIns.backend recorded. failNext makes the backend answer the next matching route
 * with a chosen status and code, which drives the error, retry and stale-cursor paths.
 */
package com.galtedex.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/** The catalogue routes of YueApp through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class CatalogueTest {
    /**
     * StandIns.backend is read once before any test, so it is initialised before the activity
     * starts calling it.
     */
    companion object { @BeforeClass @JvmStatic fun standIns() { StandIns.backend } }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * This runs before every test, so each one starts on the main screen after consent.
     */
    @Before fun enter() = app.agreeAndEnter()

    /**
     * onNode needs exactly one node with a scroll-to-index action, so it fails if the screen shows
     * no scrollable list or several.
     */
    private fun list() = app.onNode(hasScrollToIndexAction())

    @Test fun homeOpensDetail() {
        app.waitForText("逆光而行")
        app.onNodeWithText("逆光而行").performClick()
        app.waitForText("全 8 集")
        assertTrue(StandIns.backend.requests().any { it.startsWith("GET /api/v1/series/ser_s01") })
    }

    @Test fun homeLoadsTheNextPageByCursor() {
        app.waitForText("逆光而行")
        list().performScrollToNode(hasText("加载更多"))
        app.onNodeWithText("加载更多").performClick()
        // Only a home request carrying "cursor=" counts. The first page is loaded without one.
        app.waitUntil(15_000) { StandIns.backend.requests().any { it.startsWith("GET /api/v1/home") && "cursor=" in it } }
        // The second wait passes once that row has left the semantics tree.
        app.waitUntil(15_000) { app.onAllNodesWithText("加载更多").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun homeErrorOffersRetry() {
        app.waitForText("逆光而行")
        // Exactly one home request will fail with 503. Leaving the tab and coming back makes the
        // home screen load again, so that failure shows.
        StandIns.backend.failNext("home", 503, "SERVER_UNAVAILABLE", 1)
        app.onNodeWithContentDescription("短剧").performClick()
        app.onNodeWithContentDescription("首页").performClick()
        app.waitForText("片单暂不可用")
        // The retry sends a new home request, which the backend answers normally because failNext
        // covered only one request.
        app.onNodeWithText("重试").performClick()
        app.waitForText("逆光而行")
    }

    @Test fun staleCursorReloadsFromTheFirstPage() {
        app.waitForText("逆光而行")
        list().performScrollToNode(hasText("加载更多"))
        val before = StandIns.backend.requests().size
        StandIns.backend.failNext("home", 400, "INVALID_CURSOR", 1)
        app.onNodeWithText("加载更多").performClick()
        // After the 400 INVALID_CURSOR answer, the app has to ask for home again without a cursor,
        // which means starting from the first page.
        app.waitUntil(15_000) { StandIns.backend.requests().drop(before).any { it.startsWith("GET /api/v1/home") && "cursor=" !in it } }
        app.waitForText("逆光而行")
        // The stale cursor must not surface as a page-load error.
        assertEquals(0, app.onAllNodesWithText("加载更多失败").fetchSemanticsNodes().size)
    }

    @Test fun shortTabListsShortDramas() {
        app.onNodeWithContentDescription("短剧").performClick()
        // The loading text leaving the tree marks the end of the first load, so the scroll that
        // follows works on real rows.
        app.waitUntil(15_000) { app.onAllNodesWithText("正在加载…").fetchSemanticsNodes().isEmpty() }
        list().performScrollToNode(hasText("千金归来"))
        // A series that is not a short drama must not be listed on this tab.
        assertEquals(0, app.onAllNodesWithText("雾港疑云").fetchSemanticsNodes().size)
    }

    @Test fun rankTabLeavesOutTheLocalSeries() {
        app.onNodeWithContentDescription("排行榜").performClick()
        app.waitForText("雾港疑云")
        app.waitForText("闪婚总裁")
        assertEquals(0, app.onAllNodesWithText("本地视频").fetchSemanticsNodes().size)
    }

    @Test fun browseByGenre() {
        app.onNodeWithContentDescription("我的").performClick()
        app.onNodeWithText("分类片库").performClick()
        // Matches only nodes whose Text list is exactly this single string. A node that merely
        // contains the genre name among other text does not match.
        val chip = SemanticsMatcher("chip 悬疑") { it.config.getOrNull(SemanticsProperties.Text)?.map { text -> text.text } == listOf("悬疑") }
        app.waitUntil(15_000) { app.onAllNodes(chip).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(chip).performClick()
        app.waitForText("谜案追踪")
        assertEquals(0, app.onAllNodesWithText("逆光而行").fetchSemanticsNodes().size)
    }

    @Test fun searchFindsAndOpensASeries() {
        app.waitForText("逆光而行")
        // The same text is clicked twice: the first click opens search, and the second, after the
        // query is typed, submits it.
        app.onNodeWithText("搜索").performClick()
        app.onNode(hasSetTextAction()).performTextInput("长安")
        app.onNodeWithText("搜索").performClick()
        app.waitForText("长安小厨娘")
        app.onNodeWithText("长安小厨娘").performClick()
        // Opening the result must request the detail of ser_s02.
        app.waitUntil(15_000) { StandIns.backend.requests().any { it.startsWith("GET /api/v1/series/ser_s02") } }
    }
}
