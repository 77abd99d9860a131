/*
 * Shows a consent dialog for sharing location with ad services, and a settings row that switches
 * it on or off. The dialog moves through the phases "notice", "permissions" and "done". Confirming
 * it either uses permissions already held or launches a system request, and the grants are then
 * mapped to an AdLocationPolicy level stored with AdLocation.choose. Finishing waits until the
 * lifecycle is resumed, then calls finishFirstPrompt, request and the callback. The settings row
 * reads the stored choice again on every resume and opens the dialog when the switch is turned on
 * or the permissions are changed.
 */
package com.galtedex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

const val AD_LOCATION_DISCLOSURE =
    "开启后，悦映集会在你使用应用、请求广告或主动更新位置时，获取经纬度及位置精度，并提供给 ToBid（北京创致科技有限公司）及实际参与请求的广告网络，用于地域广告匹配和反作弊。默认使用大致位置，精确位置需另行选择和系统授权。不会在后台持续定位，也不会把坐标写入本机文件、平台操作日志或平台数据库。你可随时关闭并清除本机位置缓存；已提供给广告服务方的信息按其隐私政策处理。拒绝定位不影响播放。"

/**
 * Calls onFinished once phase is "done" and the screen is resumed. Dismissing or cancelling skips
 * applyPermissions, so no new choice is stored, but finishFirstPrompt and request still run.
 */
@Composable
fun AdLocationPermissionPrompt(initialPrecise: Boolean = false, onFinished: () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Lets the effect call the latest callback without restarting when the caller passes a new
    // lambda.
    val finished by rememberUpdatedState(onFinished)
    var precise by rememberSaveable { mutableStateOf(initialPrecise) }
    // Saveable, so the phase and the checkbox survive recreation while the system permission
    // dialog is in front.
    var phase by rememberSaveable { mutableStateOf("notice") }
    // Exists only to re-key the LaunchedEffect below.
    var resumeCount by remember { mutableIntStateOf(0) }
    // With ads allowed, coarse granted, fine denied and the checkbox ticked, this stores
    // APPROXIMATE. Without coarse it stores OFF, whatever else holds.
    fun applyPermissions() {
        val coarse = AdLocation.granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fine = AdLocation.granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        // 0 = off, 1 = approximate, 2 = precise
        val choice = if (coarse && YueAds.allowed(context)) if (precise && fine) AdLocationPolicy.PRECISE else AdLocationPolicy.APPROXIMATE else AdLocationPolicy.OFF
        AdLocation.choose(context, choice); phase = "done"
    }
    // The result map is ignored and the grants are checked again, so partial grants are still
    // handled.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { applyPermissions() }
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) resumeCount++ }
        lifecycle.addObserver(obs); onDispose { lifecycle.removeObserver(obs) }
    }
    // If phase becomes "done" while the screen is not resumed, the check fails. The next ON_RESUME
    // bumps resumeCount, which reruns this effect so it can finish.
    LaunchedEffect(phase, resumeCount) {
        if (phase == "done" && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            AdLocation.finishFirstPrompt(context)
            AdLocation.request(context)
            finished()
        }
    }
    // Outside taps and Cancel both go straight to "done".
    if (phase == "notice") AlertDialog(onDismissRequest = { phase = "done" }, confirmButton = {
        TextButton(onClick = {
            phase = "permissions"
            if (AdLocation.granted(context, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                (!precise || AdLocation.granted(context, Manifest.permission.ACCESS_FINE_LOCATION))
            ) applyPermissions() else {
                // Asks for fine location only when the precise checkbox is ticked.
                launcher.launch(if (precise) arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION) else arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION))
            }
        }) { Text("权限申请") }
    }, dismissButton = { TextButton(onClick = { phase = "done" }) { Text("取消") } }, title = { Text("广告位置服务") }, text = {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Text(AD_LOCATION_DISCLOSURE, fontSize = 14.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(precise, { precise = it },
                    modifier = Modifier.semantics { contentDescription = "允许精确位置" })
                Text("允许精确位置（可选）", fontSize = 13.sp)
            }
            TextButton(onClick = {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy.html"))
                )
            }) { Text("用户协议") }
        }
    })
}

/**
 * enabled controls the switch and hides the extra buttons and warnings when false.
 */
@Composable
fun AdLocationSettings(enabled: Boolean) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Plain remember is enough, because the value is reloaded from AdLocation on every resume.
    var choice by remember { mutableIntStateOf(AdLocation.choice(context)) }
    var showPrompt by rememberSaveable { mutableStateOf(false) }
    var precise by rememberSaveable { mutableStateOf(false) }
    var denied by rememberSaveable { mutableStateOf(false) }
    var resumeCount by remember { mutableIntStateOf(0) }
    val status by AdLocation.status.collectAsState()
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The user may have changed permissions or location settings elsewhere, so the
                // choice and status are read again on return.
                choice = AdLocation.choice(context); AdLocation.refreshStatus(context); resumeCount++
            }
        }
        lifecycle.addObserver(observer); onDispose { lifecycle.removeObserver(observer) }
    }
    // Keyed so the grant check runs again after a resume or a new choice, instead of staying
    // cached from the first composition.
    val systemGranted = remember(resumeCount, choice) { AdLocation.granted(context, Manifest.permission.ACCESS_COARSE_LOCATION) }
    val systemEnabled = remember(resumeCount, status) { AdLocation.systemEnabled(context) }
    HorizontalDivider(Modifier.padding(vertical = 10.dp), color = SoftLine)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("广告位置服务", color = DarkText)
            Text(if (enabled) status else "可选，开启广告服务后使用", color = MutedText, fontSize = 12.sp)
        }
        // Turning the switch on only opens the prompt with precise unticked, and choice changes in
        // onFinished. Turning it off stores OFF at once and marks the first prompt as finished.
        Switch(choice != AdLocationPolicy.OFF, {
            if (it) {
                precise = false
                showPrompt = true
            } else {
                choice = AdLocationPolicy.OFF
                AdLocation.choose(context, choice)
                AdLocation.finishFirstPrompt(context)
                denied = false
            }
        }, Modifier.semantics { contentDescription = "广告位置服务" }, enabled = enabled)
    }
    Text("经纬度仅用于广告匹配与反作弊，拒绝不影响播放。", color = MutedText, fontSize = 12.sp)
    if (enabled && choice != AdLocationPolicy.OFF) {
        Row(verticalAlignment = Alignment.Top) {
            // Pre-ticks precise when the current policy is PRECISE.
            TextButton({ precise = choice == AdLocationPolicy.PRECISE; showPrompt = true }) { Text("修改权限") }
            // Only enabled when coarse location is granted and system location is on.
            TextButton(onClick = { AdLocation.request(context) }, enabled = systemGranted && systemEnabled) { Text("刷新位置") }
        }
        if (!systemEnabled) TextButton({ context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }) { Text("打开系统定位") }
    }
    // Shown after a prompt that ended OFF without a coarse grant, or when a choice is on but its
    // grant was revoked.
    if (enabled && (denied || choice != AdLocationPolicy.OFF && !systemGranted)) {
        Text("系统未授权定位。你可继续播放，或前往系统设置授权后再开启。", color = MutedText, fontSize = 12.sp)
        TextButton({ context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))) }) { Text("打开系统设置") }
    }
    // Reloads the stored choice, works out denied, and bumps resumeCount so systemGranted and
    // systemEnabled are recomputed.
    if (showPrompt) AdLocationPermissionPrompt(initialPrecise = precise, onFinished = {
        showPrompt = false; choice = AdLocation.choice(context)
        denied = choice == AdLocationPolicy.OFF && !AdLocation.granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        resumeCount++
    })
}
