package com.belnefen.lightcontrol.devices

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.protocol.A3Identity
import kotlin.text.startsWith

/**
 * Fills a column with the profile rows for one remembered device. A null a3Identity means the
 * identity has not been read, so those rows show "尚未读取" instead of values.
 */
internal class DeviceProfileCardContent(
    private val record: RememberedDevice,
    private val a3Identity: A3Identity?,
    private val canManageStructure: Boolean,
    private val context: Context,
    private val connected: Boolean,
    private val protocolStatus: String,
    private val onStructure: () -> Unit,
    private val signal: String,
    private val onProtocols: () -> Unit,
    private val onAdvancedProtocol: () -> Unit
) {
    @Composable
    fun ColumnScope.ColumnContent() {
        DeviceProfileInfoRow("设备名称", record.displayName)
            DeviceProfileInfoRow(
                "设备序列号",
                when {
                    // Once the identity is known, the serial is shown as unsupported rather than
                    // left as unread.
                    a3Identity != null -> "当前设备不支持"
                    else -> "尚未读取"
                }
            )
            DeviceProfileInfoRow(
                "设备型号",
                when {
                    a3Identity != null -> "LEDnetWF A3"
                    else -> "尚未读取"
                }
            )
            // Firmware, LED and BLE versions are combined into one line and shown only after the
            // identity is read.
            DeviceProfileInfoRow(
                "固件版本",
                when (val identity = a3Identity) {
                    null -> "尚未读取"
                    else -> "${identity.firmwareVersion} · 灯控 V${identity.ledVersion} · BLE ${identity.bleVersion}"
                }
            )

            if (canManageStructure) {
                // The structure is read from the store on each recomposition, keyed by the device
                // address. A null result means no structure has been set up.
                val structure = LightStructureStore(context).read(record.address)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 15.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            "灯光结构",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = when {
                                structure == null -> "未配置灯光结构"
                                // Only the exact mode "single" counts as one light. Any other
                                // non-null mode is shown as multi-light with its ledCount and
                                // layoutTitle.
                                structure.mode == "single" -> "单灯 · 基础特效"
                                else -> "多灯 · ${structure.ledCount} 灯珠 · ${structure.layoutTitle}"
                            },
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.56f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    DeviceProfileAction("设置", onClick = onStructure)
                }
            }

            Row(
                Modifier
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Battery follows the same rule as the serial: unsupported once identified,
                // otherwise unread.
                val batteryValue = if (a3Identity != null) "当前设备不支持" else "尚未读取"
                DeviceProfileInfoPill(
                    "电量",
                    batteryValue,
                    "battery",
                    Color(0xFF34C759),
                    Modifier.weight(1f)
                )
                DeviceProfileInfoPill("信号", signal, "signal", MaterialTheme.colorScheme.primary, Modifier.weight(1f))
            }

            DeviceProfileInfoRow("连接状态", if (connected) "已连接" else "未连接")

            // The update state comes only from the status text. Any status starting with "正在更新"
            // counts as in progress. That disables the button and shows a spinner in place of the
            // status text.
            val protocolUpdating = protocolStatus.startsWith("正在更新")
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text("协议更新", modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // A long press opens the advanced protocol action. Both tap and long press are
                // blocked while an update is running.
                DeviceProfileAction("更新协议", enabled = !protocolUpdating, onClick = onProtocols, onLongClick = onAdvancedProtocol)
            }
            // A blank status shows nothing below the button.
            if (protocolUpdating) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text(
                        "正在从服务器更新协议，请耐心等待",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            } else if (protocolStatus.isNotBlank()) {
                Text(protocolStatus, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f), fontSize = 12.sp)
            }
    }
}
