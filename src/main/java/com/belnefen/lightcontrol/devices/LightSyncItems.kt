/*
 * Builds the pieces of the light sync screen. A tinted banner tells whether the screen only
 * previews or drives every checked device. A full-width column holds the sync device card. A row
 * shows the transmitter as a sync target. The banner and the row take their colours from
 * MaterialTheme and share syncCardShape. The device list instead takes the scheme from its caller
 * and hands everything on to LightSyncCardContent. In the transmitter row, previewOnly disables
 * both buttons.
 */
package com.belnefen.lightcontrol.devices

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ink

/**
 * The transmitter row uses this one shape for both its clip and its border, so the 1dp outline
 * follows the same 22dp corners as the background.
 */
private val syncCardShape = RoundedCornerShape(22.dp)

/** What the screen does: every selected device takes the same light; a preview changes nothing. */
@Composable
internal fun LightSyncStatusItem(previewOnly: Boolean) {
    val scheme = MaterialTheme.colorScheme
    Text(
        if (previewOnly) "预览模式：仅展示同步目标，不会连接或改变设备" else "勾选的设备会同时执行灯光控制",
        modifier = Modifier.fillMaxWidth().clip(syncCardShape).background(scheme.primary.copy(alpha = 0.08f)).padding(14.dp),
        color = ink.copy(alpha = 0.72f),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** The sync devices card. */
@Composable
internal fun LightSyncDeviceListItems(
    scheme: ColorScheme,
    rows: List<LightSyncRow>,
    connectingAddress: String?,
    connectionStatus: String,
    selectedSummary: String,
    selectedRows: List<LightSyncRow>,
    availableRows: List<LightSyncRow>,
    onSearch: () -> Unit,
    previewOnly: Boolean,
    onToggle: (String, Boolean) -> Unit,
    onConnect: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // The arguments go in the callee's order, not this function's own: connectingAddress moves
        // from third place to after previewOnly. A positional change here must follow
        // LightSyncCardContent's parameter list.
        LightSyncCardContent(
            scheme, rows, connectionStatus, selectedSummary, selectedRows, availableRows, onSearch, previewOnly,
            connectingAddress, onToggle, onConnect,
        )
    }
}

/** The transmitter as a sync target: open it, or take it out of the sync. */
@Composable
internal fun LightSyncTransmitterItem(
    transmitterSelected: Boolean,
    transmitterName: String?,
    onOpenTransmitter: () -> Unit,
    previewOnly: Boolean,
    onRemoveTransmitter: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier.fillMaxWidth().clip(syncCardShape).background(scheme.surface)
            .border(1.dp, scheme.outlineVariant, syncCardShape).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 58dp tinted circle around the 50dp artwork leaves a 4dp ring of tint on each side.
        Box(Modifier.size(58.dp).background(scheme.primary.copy(alpha = 0.12f), CircleShape), contentAlignment = Alignment.Center) {
            Image(painterResource(deviceTypeArtwork("belnefen_transmitter")), contentDescription = null, modifier = Modifier.size(50.dp))
        }
        // weight(1f) gives the text column whatever width the buttons leave, which keeps the
        // buttons at the end of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("发射器", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // When selected, the subtitle shows the transmitter's name and falls back to the
            // generic transmitter label if the name is null. Unselected, it only says the
            // transmitter is not in the sync.
            Text(
                if (transmitterSelected) "${transmitterName ?: "发射器"} · 已加入同步" else "未加入同步",
                color = ink.copy(alpha = 0.56f),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The remove button only exists while the transmitter is selected. The trailing button
        // always calls onOpenTransmitter and reads "管理" when selected or "连接" when not.
        if (transmitterSelected) {
            TextButton(onClick = onRemoveTransmitter, enabled = !previewOnly) { Text("移出", color = scheme.error) }
        }
        TextButton(onClick = onOpenTransmitter, enabled = !previewOnly) { Text(if (transmitterSelected) "管理" else "连接") }
    }
}
