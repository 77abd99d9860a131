package com.galtedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** "我的 → 设置 → 广告与隐私": ads on/off, personalised ads, the SDK's privacy page, location and status. */
@Composable
internal fun AdPrivacySettings() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var allowed by remember { mutableStateOf(YueAds.allowed(context)) }
    var personalized by remember { mutableStateOf(YueAds.personalized(context)) }
    val privacyBusy = remember { mutableStateOf(false) }
    val status by YueAds.status.collectAsState()
    val result by YueAds.lastResult.collectAsState()
    val identifier by YueAds.lastIdentifier.collectAsState()
    val request by YueAds.lastRequest.collectAsState()
    Column {
        HorizontalDivider(color = SoftLine)
        Text("广告与隐私", fontWeight = FontWeight.Bold, modifier = Modifier.height(36.dp))
        Row(Modifier.fillMaxWidth().height(38.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("普通广告", Modifier.weight(1f))
            Switch(allowed, {
                if (it) YueAds.enableOrdinaryAds(context) else YueAds.decide(context, false)
                allowed = YueAds.allowed(context); personalized = YueAds.personalized(context)
            }, Modifier.semantics { contentDescription = "普通广告" })
        }
        Row(Modifier.fillMaxWidth().height(38.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("个性化广告", Modifier.weight(1f))
            Switch(personalized, { YueAds.setPersonalized(context, it); personalized = it },
                Modifier.semantics { contentDescription = "个性化广告" }, enabled = allowed)
        }
        Row(Modifier.fillMaxWidth().height(38.dp).clickable(allowed && !privacyBusy.value) {
            privacyBusy.value = true; scope.launch { adSettingsPrivacy(context, privacyBusy) }
        }, verticalAlignment = Alignment.CenterVertically) {
            Text("广告 SDK 隐私设置", Modifier.weight(1f))
            Text(if (privacyBusy.value) "正在打开…" else "›", color = MutedText)
        }
        // Recreated on each switch, so the location row re-reads the choice the switch reset.
        key(allowed) { AdLocationSettings(enabled = allowed) }
        listOf(status, result, identifier, request).forEach { Text(it, color = MutedText, fontSize = 12.sp) }
    }
}
