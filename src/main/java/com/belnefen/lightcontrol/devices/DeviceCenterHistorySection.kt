/*
 * Lays out the history section inside a column, in this order: a caption, an empty state when
 * there is no history, one device row per history entry, then the scan status text and a rescan
 * button. The row callbacks work as in the connected section: profile and reconnect receive the
 * address, and the action tap writes the row into the shared pending state.
 */
package com.belnefen.lightcontrol.devices

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class DeviceCenterHistorySection(
  private val scheme: androidx.compose.material3.ColorScheme,
  private val history: List<DeviceCenterLocalRow>,
  private val scanStatus: String,
  private val onSearch: () -> Unit,
  private val onProfile: (String) -> Unit,
  private val onReconnect: (String) -> Unit,
  private val pending: MutableState<DeviceCenterLocalRow?>,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    Text(
      "保留这台手机的连接记录，重新连接后刷新状态。",
      color = scheme.onSurface.copy(alpha = 0.58f),
      fontSize = 12.sp,
      fontWeight = FontWeight.SemiBold,
    )
    if (history.isEmpty()) DeviceCenterEmptyState("暂无本机历史记录", "已删除的设备需重新搜索并连接后才会再次出现。", symbol = "history")
    history.forEach { row ->
      key(row.record.address) {
        DeviceCenterDeviceRow(
          row = row,
          onProfile = { onProfile(row.record.address) },
          onAction = { pending.value = row },
          onReconnect = { onReconnect(row.record.address) },
        )
      }
    }
    // The status text is shown in every case, including an empty history.
    Text(scanStatus, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    OutlinedButton(onClick = onSearch) { RescanButtonLabel() }
  }
}
