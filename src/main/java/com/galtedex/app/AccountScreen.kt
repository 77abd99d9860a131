/*
 * Shows a blocking privacy and ad consent dialog, and the account tab with phone-and-code login
 * when signed out or cloud watch history and logout when signed in. PrivacyGate decides once, from
 * the account's consent flag and the stored ad decision, whether the dialog is needed. Accepting
 * records the ad choice, schedules the first location prompt and marks privacy accepted, and a
 * keyed effect then calls onReady. AccountScreen reads the account state flow; the user id and a
 * refresh counter restart the history loader, which fetches pages of 50. Errors from every flow
 * become text through accountMessage.
 */
package com.galtedex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
 * 隐私与广告同意弹窗：需要提示时显示，同意后调用 onReady。
 */
@Composable
internal fun PrivacyGate(accounts: AccountManager, onReady: () -> Unit = {}) {
    val context = LocalContext.current
    // Held with remember, not rememberSaveable, so the check runs again when the composable
    // re-enters composition; within one composition only the confirm button changes it.
    var accepted by remember { mutableStateOf(!PrivacyConsentPolicy.needsNotice(accounts.consented, YueAds.decision(context), YueAds.configured)) }
    var personalizedChoice by rememberSaveable { mutableStateOf(false) }
    // The effect below is keyed only on accepted, so this wrapper makes it call the newest onReady
    // passed in rather than the one captured first.
    val currentOnReady by rememberUpdatedState(onReady)
    // This runs at once on first composition when no notice is needed, and otherwise right after
    // the confirm click; recompositions with the same value do not run it again.
    LaunchedEffect(accepted) { if (accepted) currentOnReady() }
    if (!accepted) {
        // The empty onDismissRequest means back presses and outside taps do nothing, so only the
        // two buttons leave the dialog. On confirm, needsStoreFeedback is read before
        // acceptPrivacy runs, so it reflects consent as it was before this acceptance.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = {
                val needsStoreFeedback = !accounts.consented
                YueAds.acceptCombinedPrivacy(context, personalizedChoice)
                AdLocation.scheduleFirstPrompt(context, needsStoreFeedback)
                accounts.acceptPrivacy()
                accepted = true
            }) { Text("同意并继续") } },
            dismissButton = {
                // 不同意不能进入 App；直接关闭当前 Activity。
                TextButton(onClick = { (context as? Activity)?.finish() }) { Text("不同意并退出") }
            },
            title = { Text("个人信息保护提示") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text("欢迎使用悦映集。继续前，请了解以下信息的使用方式：", fontSize = 14.sp)
                    Text("账号与记录：手机号用于验证码登录；观看进度、搜索、收藏等操作用于同步记录、推荐及统计。本地视频文件和路径不会上传。", fontSize = 14.sp)
                    // The ad disclosure and the personalization checkbox appear only when ads are
                    // configured.
                    if (YueAds.configured) {
                        Text(
                            "普通广告：ToBid（北京创致科技有限公司）及实际参与请求的广告网络处理设备型号、系统和应用版本、网络信息与 IP、OAID/GAID（支持且允许时）、广告交互与诊断信息，用于展示广告及反作弊。完整 SDK 清单、接收方和政策见下方说明。", fontSize = 14.sp)
                        Text(
                            // 2：用户此前关闭了广告
                            if (YueAds.decision(context) == PrivacyConsentPolicy.DISABLED)
                                "你之前关闭了广告，本次同意会保留该选择。可在“我的 → 设置 → 广告与隐私”管理。"
                            else
                                "同意后自动请求普通广告，无需再去设置开启。可选择下方的个性化广告；不选择也能继续使用。位置服务另行询问。",
                            fontSize = 14.sp
                        )
                        // When an ad choice is already stored the checkbox is hidden, and
                        // personalizedChoice keeps its default of false when it is passed on at
                        // confirm.
                        if (!PrivacyConsentPolicy.hasAdChoice(YueAds.decision(context))) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(personalizedChoice,
                                    { personalizedChoice = it })
                                Text("允许个性化广告（可选，可在设置中关闭）", fontSize = 13.sp)
                            }
                        }
                    }
                    // Opens the full policy outside the app through an ACTION_VIEW intent.
                    TextButton(onClick = {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://www.site.example/privacy.html")
                            )
                        )
                    }) { Text("查看完整隐私政策") }
                }
            }
        )
    }
}


/**
 * Any exception that is not an ApiFailure gives a null code, and unknown codes also fall through,
 * so both get the generic messageFor text.
 */
internal fun accountMessage(e: Exception): String {
    return when ((e as? ApiFailure)?.code) {
        "INVALID_ARGUMENT" -> "请检查手机号和六位验证码。"
        "OTP_INVALID" -> "验证码错误或已过期，请重新获取。"
        "RATE_LIMITED" -> "操作过于频繁，请稍后再试。"
        "SMS_UNAVAILABLE" -> "短信暂时发送失败，请稍后再试。"
        "AUTH_REQUIRED" -> "登录已过期，请重新登录。"
        else -> messageFor(e)
    }
}

// "我的"标签：登录入口、云端历史和退出登录都收敛到这里。

@Composable
internal fun AccountScreen(
    accounts: AccountManager,
    store: LocalStore,
    openHistory: (History) -> Unit,
    back: () -> Unit
) {
    // The State object is kept as well as the delegated value because PhoneVerifiedItem is passed
    // the State itself.
    val accountState = accounts.state.collectAsState()
    val state by accountState
    val scope = rememberCoroutineScope()
    // The form fields, challenge, sent phone, cooldown end and agreement use rememberSaveable so
    // they survive rotation. The plain remember values below reset then.
    val phone = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    val challenge = rememberSaveable { mutableStateOf("") }
    val sentPhone = rememberSaveable { mutableStateOf("") }
    val cooldownEndsAt = rememberSaveable { mutableLongStateOf(0L) }
    // Seconds left, derived from cooldownEndsAt by the effect below, so it does not need saving.
    val cooldown = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val privacyPolicyOpen = remember { mutableStateOf(false) }
    val agreed = rememberSaveable { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    val cloudRecords = remember { mutableStateOf<List<History>>(emptyList()) }
    val cloudRecordsReady = remember { mutableStateOf(false) }
    val cloudRecordsHasMore = remember { mutableStateOf(false) }
    // Bumping this counter reruns the history loader without a change of user.
    val cloudRecordsRefresh = remember { mutableIntStateOf(0) }

    // 进入账号页时上报打开事件并确保登录会话。
    LaunchedEffect(Unit) {
        accounts.event("login_open", "account")
        // Only failures that are Exceptions are shown, mapped through accountMessage.
        runCatching { accounts.ensure() }.onFailure {
            if (it is Exception) error.value = accountMessage(it)
        }
    }
    LaunchedEffect(cooldownEndsAt.longValue) {
        while (true) {
            // Rounds up to whole seconds: with 1500 ms left, (1500 + 999) / 1000 gives 2. An end
            // time in the past gives a negative value, which is clamped to 0 and ends the loop.
            cooldown.intValue = ((cooldownEndsAt.longValue - System.currentTimeMillis() + 999) / 1000).toInt().coerceAtLeast(0)
            if (cooldown.intValue == 0) break
            // A new cooldownEndsAt cancels this loop and starts a fresh one with the new end time.
            delay(1000)
        }
    }
    // 用户 ID 变化或手动刷新时重新从分页接口加载。

    LaunchedEffect(state.userId, cloudRecordsRefresh.intValue) {
        // 先清空上一账号的数据。
        cloudRecords.value = emptyList()
        // Resetting the ready and has-more flags before loading keeps the empty-state card and the
        // load-more button hidden while a fetch is in flight or after it fails.
        cloudRecordsReady.value = false
        cloudRecordsHasMore.value = false
        // When signed out the list stays empty and both flags stay false.
        if (!state.loggedIn) return@LaunchedEffect
        try {
            cloudRecords.value = accounts.cloudHistory()
            // A full page of 50 is taken to mean more may exist. With exactly 50 records, the next
            // load returns an empty page and the button then hides.
            cloudRecordsHasMore.value = cloudRecords.value.size == 50
            cloudRecordsReady.value = true
        } catch (e: Exception) {
            // Cancellation is rethrown so that a key change stops this load quietly instead of
            // showing an error.
            if (e is CancellationException) throw e
            error.value = accountMessage(e)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(PageGray),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The title's subtitle switches between the signed-in label and the phone-code login
        // label.
        item { ScreenTitle("账号", if (state.loggedIn) "已登录" else "手机号验证码登录", "←", back) }
        if (!state.loggedIn) {
            item { Text("登录后同步观看记录", color = DarkText, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
            // Editing the phone clears any shown error and the pending challenge, so a stale
            // failure message does not linger.
            item { AccountScreenPhoneField(phone, challenge, busy, error) }
            // 发送成功后保存重发的绝对时间，旋转/重组也不会丢失或重置倒计时。
            item { AccountCodeItem(code, scope, challenge, accounts, phone, sentPhone, cooldownEndsAt, busy, error, message, cooldown, agreed) }
            item { ConsentItem(agreed, privacyPolicyOpen) }
            item { LoginButtonItem(scope, accounts, phone, code, challenge, busy, agreed, sentPhone, error, message) }
        } else {
            item { PhoneVerifiedItem(accountState, privacyPolicyOpen) }
            item { CloudHistoryHeader(error, cloudRecordsRefresh) }
            // 云端记录为空时显示空态。
            if (cloudRecordsReady.value && cloudRecords.value.isEmpty()) {
                item { Text("暂无云端播放记录", color = MutedText) }
            }
            // LazyColumn needs unique keys, so every mediaKey in the combined pages must be
            // distinct.
            items(cloudRecords.value.size, key = { cloudRecords.value[it].mediaKey }) { index ->
                HistoryItemContent(cloudRecords.value, store, openHistory).Content(this, index)
            }
            if (cloudRecordsHasMore.value) {
                item { TextButton(onClick = { scope.launch {
                    try {
                        // The offset is the count already loaded. After 50 records it asks from
                        // 50, and a full next page of 50 keeps the button visible.
                        val next = accounts.cloudHistory(cloudRecords.value.size)
                        cloudRecords.value = cloudRecords.value + next
                        cloudRecordsHasMore.value = next.size == 50
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        error.value = accountMessage(e)
                    }
                } }) { Text("加载更多") } }
            }
            // Disabled while busy so logout cannot start twice.
            item { TextButton(onClick = { confirmLogout = true }, enabled = !busy.value) { Text("退出登录") } }
        }
        // The status message and the error are added at the end of the list in both login states.
        message.value?.let { item { Text(it, color = MutedText) } }
        error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
    }

    // Shows the account privacy text and the ad and location disclosure in one scrollable dialog.
    if (privacyPolicyOpen.value) {
        AlertDialog(
            onDismissRequest = { privacyPolicyOpen.value = false },
            confirmButton = { TextButton(onClick = { privacyPolicyOpen.value = false }) { Text("关闭") } },
            title = { Text("隐私政策") },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) { Text(ACCOUNT_PRIVACY, fontSize = 14.sp); Text(AD_LOCATION_DISCLOSURE, fontSize = 14.sp) } }
        )
    }
    // busy is set before the coroutine starts, so the logout button disables at once;
    // logoutAccount gets busy and error to report its result.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = { TextButton(onClick = {
                confirmLogout = false
                busy.value = true
                scope.launch { logoutAccount(accounts, error, busy) }
            }) { Text("退出") } },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text("取消") } },
            title = { Text("确认退出登录？") },
            text = { Text("退出后不会删除本地视频和已启用的本地缓存。") }
        )
    }
}
