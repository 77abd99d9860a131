package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The cast bottom sheet: opening it searches for renderers, closing it stops the search. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CastSheet(
    controller: CastController,
    state: CastState,
    local: Boolean,
    connect: (DlnaDevice) -> Unit,
    disconnect: (Boolean) -> Unit,
    audit: (String, String?, Long) -> Unit,
    dismiss: () -> Unit,
) {
    val positionMillis = remember { mutableStateOf<Float?>(null) }
    val volumeDraft = remember { mutableStateOf<Float?>(null) }
    val confirmForceStop = remember { mutableStateOf(false) }
    DisposableEffect(controller) {
        controller.discover()
        StopDiscoveryOnDispose(controller)
    }
    ModalBottomSheet(onDismissRequest = dismiss, containerColor = Color.White) {
        CastSheetContent(state, local, controller, positionMillis, volumeDraft, confirmForceStop, audit, disconnect, connect, dismiss)
    }
}

@Composable
internal fun LazyItemScope.LocalCastNotice() {
    Text("本地视频仅在本机播放，不能投屏到电视。", color = MutedText, fontSize = 14.sp)
}

@Composable
internal fun LazyItemScope.VolumeControl(
    state: CastState,
    volumeDraft: MutableState<Float?>,
    audit: (String, String?, Long) -> Unit,
    controller: CastController,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("音量", fontSize = 14.sp)
        Spacer(Modifier.width(12.dp))
        Slider(
            value = volumeDraft.value ?: (state.volume ?: 0).toFloat(),
            onValueChange = { volumeDraft.value = it },
            valueRange = 0f..100f,
            enabled = !state.busy && !state.unreachable,
            onValueChangeFinished = {
                volumeDraft.value?.toInt()?.let { level ->
                    audit("cast_volume", level.toString(), state.position)
                    controller.volume(level)
                }
                volumeDraft.value = null
            },
            modifier = Modifier.weight(1f),
        )
        Text("${volumeDraft.value?.toInt() ?: state.volume ?: 0}", color = MutedText, fontSize = 12.sp)
    }
}

/** "结束投屏" stops the TV and plays on here; "仅断开连接" leaves the TV playing, after a confirmation. */
@Composable
internal fun LazyItemScope.DisconnectControls(
    state: CastState,
    disconnect: (Boolean) -> Unit,
    confirmForceStop: MutableState<Boolean>,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        FilledTonalButton(onClick = { disconnect(false) }, enabled = !state.busy, modifier = Modifier.weight(1f)) {
            Text("结束投屏")
        }
        TextButton(onClick = { confirmForceStop.value = true }, enabled = !state.busy, modifier = Modifier.weight(1f)) {
            Text("仅断开连接")
        }
    }
    if (confirmForceStop.value) {
        AlertDialog(
            onDismissRequest = { confirmForceStop.value = false },
            confirmButton = {
                TextButton(onClick = { confirmForceStop.value = false; disconnect(true) }) { Text("断开") }
            },
            dismissButton = { TextButton(onClick = { confirmForceStop.value = false }) { Text("取消") } },
            title = { Text("仅断开连接？") },
            text = { Text("电视不会收到停止指令，可能继续播放；手机回到当前进度并暂停。") },
        )
    }
}

@Composable
internal fun LazyItemScope.EmptyCastNotice() {
    Text("选择与手机在同一 Wi-Fi 下的电视", color = MutedText, fontSize = 14.sp)
}

@Composable
internal fun LazyItemScope.ScanningIndicator(state: CastState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), color = Coral, strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(state.connecting?.let { "正在连接 $it…" } ?: "正在搜索设备…", color = MutedText, fontSize = 13.sp)
    }
}

@Composable
internal fun LazyItemScope.NoDevicesHint() {
    Text("未发现可投屏的电视。请确认电视已打开投屏（DLNA）功能，并与手机连接同一个 Wi-Fi。", color = MutedText, fontSize = 13.sp)
}

@Composable
internal fun LazyItemScope.CastFooter(state: CastState, controller: CastController, audit: (String, String?, Long) -> Unit) {
    TextButton(
        onClick = {
            audit("cast_scan", null, state.position)
            controller.discover()
        },
        enabled = !state.scanning && !state.busy,
    ) {
        Text("重新搜索")
    }
}

@Composable
internal fun LazyItemScope.CastNotice(text: String) {
    Text(text, color = Coral, fontSize = 13.sp)
}
