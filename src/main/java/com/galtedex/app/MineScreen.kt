package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The "我的" tab: account, favourites, history, local videos, the recent strip, catalogue, settings, about. */
@Composable
internal fun MineScreen(store: LocalStore, version: Int, api: YueApi, open: (String) -> Unit, openHistory: (History) -> Unit) {
    val accounts = requireNotNull(api.accounts)
    val state by accounts.state.collectAsState()
    val recent = remember(version) { store.histories().filter { it.seriesId != YueApi.LOCAL_SERIES_ID }.take(10) }
    val about = remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { Text("我的", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = DarkText) }
        item {
            GlassPanel(Modifier.fillMaxWidth()) {
                ProfileRow("user", if (state.loggedIn) state.phone ?: "已登录" else "登录 / 注册") { open("account") }
                HorizontalDivider(color = SoftLine)
                ProfileRow("favorite", "追剧收藏") { open("favorites") }
                HorizontalDivider(color = SoftLine)
                ProfileRow("history", "观看历史") { open("history") }
                HorizontalDivider(color = SoftLine)
                ProfileRow("play", "本地视频") { open("local") }
            }
        }
        item { MineScreenRecentPanel({ open("history") }, recent, openHistory)() }
        item { MineScreenSettingsPanel({ open("browse") }, { open("settings") }, about)() }
    }
    if (about.value) AlertDialog(
        onDismissRequest = { about.value = false },
        title = { Text("关于悦映集") },
        text = { Text("版本 0.6.1" + api.sourceCodeUrl?.let { "\n源代码：$it" }.orEmpty()) },
        confirmButton = { TextButton({ about.value = false }) { Text("确定") } }
    )
}
