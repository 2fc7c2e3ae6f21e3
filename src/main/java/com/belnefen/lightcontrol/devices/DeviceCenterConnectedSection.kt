/*
 * Builds the connected-devices card for one lazy-list item. When more than one row is selected, it
 * shows a summary surface. When the list is empty, it shows an empty state and a search button.
 * Each connected row is then drawn as a device row. Profile and reconnect taps pass the row's
 * address to the caller's callbacks. The row's action tap stores the whole row in the shared
 * pending state, and other code reads and acts on it from there.
 */
package com.belnefen.lightcontrol.devices

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DeviceCenterConnectedSection(
  private val connected: List<DeviceCenterLocalRow>,
  private val scheme: androidx.compose.material3.ColorScheme,
  private val onSearch: () -> Unit,
  private val onProfile: (String) -> Unit,
  private val onReconnect: (String) -> Unit,
  private val pending: MutableState<DeviceCenterLocalRow?>,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
    DeviceCenterCard(title = "已连接设备") {
      // The summary needs at least two selected rows. For example, two selected out of three shows
      // it, while one selected out of three skips it.
      if (connected.count { it.selected } > 1) {
        Surface(
          shape = RoundedCornerShape(18.dp),
          color = scheme.surface.copy(alpha = 0.7f),
          border = BorderStroke(1.dp, scheme.outlineVariant),
        ) {
          DeviceCenterConnectedSummary(connected = connected, scheme = scheme)
        }
      }
      if (connected.isEmpty()) {
        DeviceCenterEmptyState(
          title = "暂无已连接设备",
          detail = "连接支持的设备后，这里会显示真实设备状态。",
        )
        Button(
          onClick = onSearch,
          shape = CircleShape,
          modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { SearchButtonLabel() }
      }
      connected.forEach { row ->
        key(row.record.address) {
          DeviceCenterDeviceRow(
            row = row,
            onProfile = { onProfile(row.record.address) },
            onAction = { pending.value = row },
            onReconnect = { onReconnect(row.record.address) },
          )
        }
      }
    }
  }
}
