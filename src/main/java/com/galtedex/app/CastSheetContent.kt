/*
 * Renders the body of the cast sheet as a height-capped lazy list whose items follow from
 * CastState. A header always comes first, then exactly one of three branches: a local-playback
 * notice, controls for the connected device, or a device picker with scanning status. Any notice
 * and error are appended after whichever branch ran. The position, volume and force-stop
 * MutableStates belong to the caller and are passed to the child controls, while user actions go
 * out through the controller and the callback lambdas.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.CastSheetContent(
    state: CastState,
    local: Boolean,
    controller: CastController,
    positionMillis: MutableState<Float?>,
    volumeDraft: MutableState<Float?>,
    confirmForceStop: MutableState<Boolean>,
    audit: (String, String?, Long) -> Unit,
    disconnect: (Boolean) -> Unit,
    connect: (DlnaDevice) -> Unit,
    dismiss: () -> Unit,
) {
    // Past 520dp of content the list scrolls rather than growing the sheet further.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 520.dp),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { CastSheetHeader(state, dismiss) }
        // The local flag is checked before the device, so when it is true no device controls show
        // even if a device is connected.
        if (local) {
            item { LocalCastNotice() }
        } else if (state.device != null) {
            item { ConnectedDeviceCard(state) }
            item { CastControls(state, positionMillis, audit, controller) }
            // The volume control appears only when the connected device reports a volume.
            if (state.volume != null) {
                item { VolumeControl(state, volumeDraft, audit, controller) }
            }
            item { DisconnectControls(state, disconnect, confirmForceStop) }
        } else {
            item { EmptyCastNotice() }
            if (state.scanning || state.busy) {
                item { ScanningIndicator(state) }
            }
            // Device ids serve as lazy-list keys, so each id must be unique within state.devices.
            items(state.devices, key = { it.id }) { device ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(PageGray, RoundedCornerShape(12.dp))
                        .clickable(enabled = !state.busy) { connect(device) }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppIcon("cast")
                    Spacer(Modifier.width(12.dp))
                    Text(device.name, modifier = Modifier.weight(1f))
                    AppIcon("chevron", Modifier.size(18.dp), MutedText)
                }
            }
            // The hint appears only after scanning has stopped and found nothing, so it does not
            // show while results may still arrive.
            if (!state.scanning && state.devices.isEmpty()) {
                item { NoDevicesHint() }
            }
            item { CastFooter(state, controller, audit) }
        }
        // The notice and error are appended in every branch, so they always follow the branch
        // content.
        state.notice?.let { notice ->
            item { CastNotice(notice) }
        }
        state.error?.let { error ->
            item { CastError(error) }
        }
    }
}

@Composable
private fun CastSheetHeader(state: CastState, dismiss: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // When there is no device, the title falls back to a fixed label instead of a device
            // name.
            Text(state.device?.name ?: if (state.device == null) "投放" else "远程控制")
            state.device?.let {
                Text(
                    state.status ?: it.label,
                    color = MutedText,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "关闭",
            tint = InkBlack,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(30.dp)
                .clickable(onClick = dismiss)
                .padding(5.dp),
        )
    }
}
