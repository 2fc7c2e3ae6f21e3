/*
 * Draws the body of a light-sync card inside the caller's ColumnScope, entirely from state the
 * caller has already computed. It shows a header with the selected/ready counts and the summary,
 * then either an empty state with a search button or one SyncDeviceRow per entry in rows, then an
 * optional status line and a closing control-target line. The function holds no state of its own:
 * searches, toggles and connect requests go back out through onSearch, onToggle and onConnect.
 * previewOnly and connectingAddress decide which of those actions are enabled.
 */
package com.belnefen.lightcontrol.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ink

/** Card body: header, device list or empty state, connection status and current control target. */
@Composable
internal fun ColumnScope.LightSyncCardContent(
    colors: ColorScheme,
    rows: List<LightSyncRow>,
    connectionStatus: String,
    summary: String,
    selected: List<LightSyncRow>,
    ready: List<LightSyncRow>,
    onSearch: () -> Unit,
    previewOnly: Boolean,
    connectingAddress: String?,
    onToggle: (String, Boolean) -> Unit,
    onConnect: (String) -> Unit
) {
    // One shape serves both clip and border, so the 1dp outline follows the same 22dp rounded
    // corners as the clipped background.
    val cardShape = RoundedCornerShape(22.dp)
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(cardShape)
                .background(colors.surface)
                .border(1.dp, colors.outlineVariant, cardShape)
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon badge: a 58dp circle filled with the primary color at 20% alpha, with the sync
            // icon centered at 24dp.
            Box(
                Modifier.size(58.dp).background(colors.primary.copy(alpha = 0.20f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                SyncRadioIcon(Modifier.size(24.dp), colors.primary)
            }
            // weight(1f) gives the text column all the row width left after the badge, which keeps
            // the one-line subtitle bounded so its ellipsis can take effect.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("多设备灯光同步", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The counts are the sizes of selected and ready, not of rows. For example, 2
                // selected of 3 ready renders "2/3" followed by the summary. Anything past one
                // line is cut with an ellipsis.
                Text(
                    "已自动加入 ${selected.size}/${ready.size} 台 · $summary",
                    color = ink.copy(alpha = .58f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // An empty rows list shows the empty state instead of the device list. The status line and
        // target line below still render in either case.
        if (rows.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Box(
                    Modifier.size(116.dp).background(colors.primary.copy(alpha = 0.08f), CircleShape),
                    contentAlignment = Alignment.Center
                ) { SyncRadioIcon(Modifier.size(58.dp), colors.primary) }
                Text("暂无可同步设备", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(
                    "连接或搜索设备后，可控制的设备会自动加入灯光同步。",
                    color = ink.copy(alpha = .62f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 21.sp
                )
                // In preview mode the search button is disabled, so onSearch cannot fire.
                TextButton(onClick = onSearch, enabled = !previewOnly) {
                    Text("搜索设备", color = colors.primary, fontWeight = FontWeight.Bold)
                }
            }
        } else {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("同步设备", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // The hint text depends only on ready being empty. It does not look at rows or
                // selected.
                Text(
                    if (ready.isEmpty()) "当前没有可写设备，可直接连接历史设备" else "新连接设备默认加入；点击勾选可取消或恢复同步",
                    color = ink.copy(alpha = .58f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // connecting is true only for the row whose address equals connectingAddress.
            // canConnect is false for every row while any connection is in flight or in preview
            // mode. For example, with connectingAddress set to "A", row A shows as connecting and
            // no row, A included, can start a connect.
            rows.forEach { row ->
                SyncDeviceRow(
                    row = row,
                    connecting = connectingAddress == row.address,
                    canConnect = (connectingAddress == null && !previewOnly),
                    onToggle = onToggle,
                    onConnect = onConnect,
                    previewOnly = previewOnly
                )
            }
        }
        // A blank or whitespace-only status hides this whole row, spinner included.
        if (connectionStatus.isNotBlank()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The spinner appears only while connectingAddress is non-null. A status that
                // arrives with no connection in progress shows as text alone.
                if (connectingAddress != null) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp
                    )
                }
                Text(
                    connectionStatus,
                    color = ink.copy(alpha = .62f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2
                )
            }
        }
        // This line is always shown, whatever the branch above, and repeats the same summary used
        // in the header.
        Text(
            "当前控制目标：$summary",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            color = ink.copy(alpha = .58f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
