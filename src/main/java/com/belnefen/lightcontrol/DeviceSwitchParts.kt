/*
 * Small composables for the device switch panel: the light-sync entry of its action row, a scanned
 * device with its connect button, a history entry, and an empty-state block. They take their
 * colours from MaterialTheme.colorScheme together with the shared ink and muted text colours. They
 * hold no state; each draws from its arguments, and the connect row reports the tap through its
 * callback.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ble.LightBleDevice
import com.belnefen.lightcontrol.devices.DeviceHistoryRecordContent
import com.belnefen.lightcontrol.devices.RememberedDevice
import com.belnefen.lightcontrol.devices.deviceTypeArtwork

/** The protocol status as the device panel shows it; blank means nothing has been fetched yet. */
internal fun deviceVisibleServiceStatus(protocolStatus: String): String =
    protocolStatus.ifBlank { "连接设备时会自动静默更新" }

/** The light-sync entry of the device panel's action row. */
@Composable
internal fun RowScope.deviceSwitchButtonContent(scheme: ColorScheme) {
    // The icon and the label both use the tertiary colour, which sets this entry apart from the
    // primary-coloured connect buttons.
    DeviceLineIcon(type = DeviceIconType.Wireless, modifier = Modifier.size(18.dp), tint = scheme.tertiary)
    Spacer(Modifier.width(6.dp))
    Text("灯光同步目标", color = scheme.tertiary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/** A device seen by the scan and not connected, with its connect button. */
@Composable
internal fun DeviceSwitchRow(device: LightBleDevice, onConnect: (LightBleDevice) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // A translucent rounded row: the artwork on the left, then the text, with the connect button
    // at the end.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(scheme.surface.copy(alpha = 0.72f), RoundedCornerShape(22.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The artwork is chosen by the device profile's key. It is decorative, so there is no
        // content description.
        Image(
            painter = painterResource(deviceTypeArtwork(device.profile.key)),
            contentDescription = null,
            modifier = Modifier.size(48.dp).background(scheme.primary.copy(alpha = 0.12f), CircleShape),
        )
        // weight(1f) gives the text column the width that is left over, which keeps the connect
        // button pinned to the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(device.displayName, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The RSSI is shown exactly as the scan reported it, for example "… · 信号 -58 dBm".
            Text("${device.profile.label} · 信号 ${device.rssi} dBm", color = muted, fontSize = 12.sp)
        }
        // The whole scanned device goes to the callback, so the caller can use its address or
        // profile.
        TextButton(
            onClick = { onConnect(device) },
            colors = ButtonDefaults.textButtonColors(containerColor = scheme.primary, contentColor = Color.White),
        ) { Text("连接", fontWeight = FontWeight.Bold) }
    }
}

/** One remembered device in the panel's history list. */
@Composable
internal fun DeviceHistoryRow(device: RememberedDevice) {
    // The shared history-record layout, with "详情" as its action label.
    DeviceHistoryRecordContent(device, "详情")
}

/** An empty list: its icon in a tinted disc, a title and a detail line. */
@Composable
internal fun DeviceVisualEmptyState(type: DeviceIconType, title: String, detail: String) {
    val scheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A 72dp disc with an 8% primary tint, holding a 34dp primary-coloured icon centred inside
        // it.
        Box(Modifier.size(72.dp).background(scheme.primary.copy(alpha = 0.08f), CircleShape), contentAlignment = Alignment.Center) {
            DeviceLineIcon(type = type, modifier = Modifier.size(34.dp), tint = scheme.primary)
        }
        Text(title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(detail, color = muted, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}
