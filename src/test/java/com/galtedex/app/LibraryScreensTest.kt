/*
 * UI tests driving MainActivity at 400×1000 dp that cover favourites, history, local videos,
 * settings and the SMS account screen. Rule order 0 clears YueRuntime's static instance through
 * reflection before the compose rule at order 1 launches the activity, so each test's activity
 * builds its own api. Tests seed data through LocalStore on the running activity, open a row of a
 * tab, act on the screen, and then check LocalStore, the playback SharedPreferences, the
 * broadcasts sent or the backend's records.
 */
package com.galtedex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** Favourites, history, local videos, settings and the account screen, used through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
class LibraryScreensTest {
    /**
     * StandIns.backend is read once before the activity starts calling it.
     */
    companion object { @BeforeClass @JvmStatic fun standIns() { StandIns.backend } }
    /**
     * A getter, so every use reads StandIns.backend afresh.
     */
    private val backend get() = StandIns.backend

    // YueRuntime keeps one api per process; each test's app builds its own, on its own cache folder.
    @get:Rule(order = 0) val freshRuntime = TestRule { base, _ ->
        YueRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The field is cleared while JUnit applies the rules. That happens before any rule's
        // statement runs, so it comes before the compose rule launches MainActivity. The base
        // statement is returned unchanged.
        base
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each read builds a new LocalStore on the running activity. Data seeded this way is read by
     * the screens opened afterwards.
     */
    private val store get() = LocalStore(rule.activity)

    /**
     * Passes once no node carries the text, and fails after 15 s.
     */
    private fun gone(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Agrees to the consent dialog, then opens a row of the "我的" tab. */
    private fun openMine(row: String) {
        rule.agreeAndEnter()
        rule.onNodeWithContentDescription("我的").performClick()
        // Index 0 is used because a row's label can also appear elsewhere on the screen, for
        // example as the login button's text.
        rule.onAllNodesWithText(row)[0].performClick()
        rule.waitForIdle()
    }

    private fun clickText(text: String): SemanticsNodeInteraction {
        // onNodeWithText needs exactly one matching node, so this helper only suits text that
        // appears once.
        rule.waitForText(text)
        return rule.onNodeWithText(text).performClick()
    }

    @Test fun favouriteFromDetailThenUnfavourite() {
        rule.agreeAndEnter()
        rule.onNodeWithContentDescription("排行榜").performClick()
        rule.waitForText("雾港疑云")
        rule.onAllNodesWithText("雾港疑云")[0].performClick()
        clickText("收藏")
        // The detail screen's favourite label changes once the series is saved.
        rule.waitForText("已收藏")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithContentDescription("我的").performClick()
        clickText("追剧收藏")
        rule.waitForText("雾港疑云")
        // The remove button's content description is a fixed prefix followed by the series title.
        rule.onNodeWithContentDescription("取消收藏 雾港疑云").performClick()
        rule.waitForText("还没有收藏短剧")
        // The screen and the store must agree: ser_s03 is no longer a favourite.
        assertFalse(store.isFavorite("ser_s03"))
    }

    @Test fun historyRowOpensSeriesToResume() {
        // Progress of 4_000 out of 10_000 ms shows on screen as 00:04 / 00:10.
        store.saveProgress("online:ser_s03:ep_s03_02", "ser_s03", "ep_s03_02", null, "雾港疑云 · 第 2 集", 4_000, 10_000, false)
        openMine("观看历史")
        rule.waitForText("看到 00:04 / 00:10")
        rule.onNodeWithContentDescription("打开雾港疑云 · 第 2 集").performClick()
        // Opening the history row leads to the series detail, which offers to resume episode 2.
        rule.waitForText("继续播放 第 2 集")
    }

    @Test fun historyDeleteOneThenClearAll() {
        store.saveProgress("online:ser_s01:ep_s01_01", "ser_s01", "ep_s01_01", null, "逆光而行 · 第 1 集", 10_000, 10_000, true)
        store.saveProgress("online:ser_s02:ep_s02_01", "ser_s02", "ep_s02_01", null, "长安小厨娘 · 第 1 集", 3_000, 10_000, false)
        openMine("观看历史")
        rule.waitForText("已看完")
        // The delete button's description is a fixed prefix put in front of the row's open
        // description.
        rule.onNodeWithContentDescription("删除 打开逆光而行 · 第 1 集").performClick()
        gone("逆光而行 · 第 1 集")
        // Deleting one entry leaves only the other in the store.
        assertEquals(listOf("online:ser_s02:ep_s02_01"), store.histories().map { it.mediaKey })
        rule.onNodeWithContentDescription("清空播放历史").performClick()
        // Clearing all history first asks for confirmation.
        clickText("确定")
        rule.waitForText("还没有播放记录")
        assertTrue(store.histories().isEmpty())
    }

    @Test fun localImportPlayDelete() {
        openMine("本地视频")
        clickText("导入本地视频")
        // Robolectric records the activity started for a result, and its intent must be
        // ACTION_OPEN_DOCUMENT.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // The picked file is a real 16-byte file in the cache folder, returned as a file Uri.
        val picked = Uri.fromFile(File(rule.activity.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(16)) })
        // Delivers the result through the shadow, as if the document picker had returned the file.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        rule.waitForText("已导入 1 个视频")
        // The store keeps the Uri exactly as it was picked, in string form.
        assertEquals(listOf(picked.toString()), store.localVideos().map { it.uri })

        rule.onNodeWithContentDescription("播放本地视频").performClick()
        // Playing the video leaves the list screen, so the import button's text disappears.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("导入本地视频").fetchSemanticsNodes().isEmpty() }
        // Going back returns to the local video list.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForText("导入本地视频")

        rule.onNodeWithContentDescription("删除本地视频").performClick()
        clickText("确定")
        rule.waitForText("还没有导入本地视频")
        assertTrue(store.localVideos().isEmpty())
    }

    @Test fun settingsSwitchesSpeedAndClearCache() {
        val cached = File(rule.activity.cacheDir, "cover.jpg").apply { writeBytes(ByteArray(8)) }
        openMine("播放与隐私设置")
        rule.waitForText("使用流量播放")
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[1].performClick()
        val prefs = rule.activity.getSharedPreferences("playback", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean("allowCellular", true))
        assertFalse(prefs.getBoolean("autoNext", true))
        // Setting the slider to 1.26 makes the app show 1.25x and store 1.25, so the chosen value
        // is not stored as given.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(1.26f) }
        rule.waitForText("1.25x")
        assertEquals(1.25f, prefs.getFloat("speed", 1f))
        clickText("清除缓存")
        // Clearing the cache announces itself with a MediaStateEvents.ACTION_CACHE_CLEARED
        // broadcast, which the shadow application records.
        rule.waitUntil(15_000) { shadowOf(rule.activity.application).broadcastIntents.any { it.action == MediaStateEvents.ACTION_CACHE_CLEARED } }
        assertFalse(cached.exists())
    }

    @Test fun smsLoginCloudHistoryLogout() {
        openMine("登录 / 注册")
        rule.onNodeWithText("手机号码").performTextInput("13800138000")
        // The first toggleable on the login screen is switched on before the code is requested.
        rule.onAllNodes(isToggleable())[0].performClick()
        clickText("获取验证码")
        // The backend records each code it sends, so the test reads the code from there.
        rule.waitUntil(15_000) { backend.lastSmsCode("13800138000") != null }
        rule.onNodeWithText("验证码").performTextInput(backend.lastSmsCode("13800138000"))
        clickText("登录 / 注册")
        rule.waitForText("手机号已验证")
        rule.waitForText("138****8000")

        // A watched episode reaches the account's cloud history through the app's own playback report.
        val api = YueRuntime.api(rule.activity)
        val accounts = requireNotNull(api.accounts)
        runBlocking {
            val session = api.playback("ser_s03", "ep_s03_02")
            accounts.playback(requireNotNull(session.viewingId), 1, 4_000, 4_000, 10_000, false, session.ownerToken, System.currentTimeMillis())
        }
        rule.waitUntil(15_000) { backend.playbackReports().isNotEmpty() }
        // Only after a refresh does the screen load the cloud history with the new entry.
        clickText("刷新")
        rule.waitForText("看到 00:04")

        clickText("退出登录")
        // Logging out needs a second, confirming click.
        clickText("退出")
        rule.waitForText("登录 / 注册")
        assertFalse(accounts.state.value.loggedIn)
    }

    @Test fun wrongSmsCodeShowsTheReasonAndStaysLoggedOut() {
        openMine("登录 / 注册")
        rule.onNodeWithText("手机号码").performTextInput("13900139000")
        rule.onAllNodes(isToggleable())[0].performClick()
        clickText("获取验证码")
        rule.waitUntil(15_000) { backend.lastSmsCode("13900139000") != null }
        // The wrong code always differs from the real one: "111111" when the real code is
        // "000000", and "000000" otherwise.
        rule.onNodeWithText("验证码").performTextInput(if (backend.lastSmsCode("13900139000") == "000000") "111111" else "000000")
        clickText("登录 / 注册")
        rule.waitForText("验证码错误或已过期，请重新获取。")
        // The failed login must leave the account manager of the activity's api logged out.
        assertFalse(requireNotNull(YueRuntime.api(rule.activity).accounts).state.value.loggedIn)
    }
}
