/*
 * Builds the body of a device-management panel inside a caller's ColumnScope: a header with a
 * device count badge, a row with the protocol refresh control and the light-sync button, a status
 * line, and then a scrollable list with three sections for connected control targets, nearby BLE
 * devices and remembered history devices. Every list and flag arrives as a parameter and is only
 * read. The code writes to just two caller-owned MutableState holders: refreshed, which changes
 * the status text, and pendingHistoryRemoval, which receives a swiped history entry. Connecting,
 * navigating and refreshing are all handed back through the supplied callbacks.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import com.belnefen.lightcontrol.ble.LightBleDevice
import com.belnefen.lightcontrol.devices.DeviceHistorySwipeRow
import com.belnefen.lightcontrol.devices.deviceTypeArtwork
import com.belnefen.lightcontrol.devices.RememberedDevice

/**
 * The opt-in covers the combinedClickable call on the refresh control, which the foundation
 * library marks as experimental API.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
internal fun ColumnScope.deviceSwitchScreenLambda1510(
    protocolStatus: String,
    count: Int,
    scheme: ColorScheme,
    onAdvancedProtocol: () -> Unit,
    onRefreshProtocol: () -> Unit,
    onOpenLightSync: () -> Unit,
    refreshed: MutableState<Boolean>,
    controlTargets: List<DeviceControlTarget>,
    nearbyDevices: List<LightBleDevice>,
    blocked: Boolean,
    searching: Boolean,
    onRequestPermissions: () -> Unit,
    rememberedDevices: List<RememberedDevice>,
    onOpenDeviceProfile: (String) -> Unit,
    onConnectDevice: (LightBleDevice) -> Unit,
    onOpenHistory: () -> Unit,
    pendingHistoryRemoval: MutableState<RememberedDevice?>
) {
    // fillMaxSize takes all the space the outer ColumnScope offers, and the 18dp padding applies
    // to every section below.
    Column(
        modifier = Modifier.fillMaxSize().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The title's weight(1f) takes the leftover width, which pushes the count badge to the
        // trailing edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            DeviceLineIcon(
                type = DeviceIconType.Grid,
                modifier = Modifier.size(20.dp),
                tint = ink
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "设备管理",
                modifier = Modifier.weight(1f),
                color = ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // The badge text is built straight from count, so count 3 renders as "3 台" whatever
            // the list sizes are.
            Text(
                text = "$count 台",
                modifier = Modifier.background(
                    color = scheme.primary.copy(alpha = 0.12f),
                    shape = CircleShape
                ).padding(
                    horizontal = 10.dp,
                    vertical = 5.dp
                ),
                color = scheme.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tap refreshes the protocol, long press opens the advanced protocol fetch
            Row(
                modifier = Modifier.heightIn(min = 40.dp).widthIn(min = 58.dp).clip(CircleShape).testTag("device-protocol-update-button").combinedClickable(
                    role = Role.Button,
                    onLongClickLabel = "高级协议获取",
                    onLongClick = onAdvancedProtocol
                ) {
                    // The flag is set before the callback runs, so the next recomposition switches
                    // the status line to the protocol text even if onRefreshProtocol does nothing
                    // visible. Because clip comes before combinedClickable in the modifier chain,
                    // the press ripple stays inside the circle, and the minimum height and width
                    // keep a usable touch target.
                    refreshed.value = true
                    onRefreshProtocol()
                },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                DeviceLineIcon(
                    type = DeviceIconType.Refresh,
                    modifier = Modifier.size(18.dp),
                    tint = scheme.primary
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "更新协议",
                    color = scheme.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // weight(1f) gives the light-sync button all the width the refresh control leaves
            // free. Zero content padding leaves the inner layout entirely to
            // deviceSwitchButtonContent.
            TextButton(
                onClick = onOpenLightSync,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(0.dp)
            ) {
                deviceSwitchButtonContent(scheme = scheme)
            }
        }
        // The fixed hint shows until the refresh control is tapped once. After that the line shows
        // deviceVisibleServiceStatus(protocolStatus), and it keeps doing so because nothing here
        // sets refreshed back to false.
        Text(
            text = if (refreshed.value) deviceVisibleServiceStatus(protocolStatus = protocolStatus) else "连接设备时会自动静默更新",
            color = muted,
            fontSize = 11.sp
        )
        // weight(1f) bounds this column to the height left under the header rows, which
        // verticalScroll needs. rememberScrollState keeps the scroll position across
        // recompositions.
        Column(
            modifier = Modifier.weight(weight = 1f).verticalScroll(state = rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = "已连接设备",
                color = muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // An empty target list shows only the placeholder, so the selection summary and the
            // rows below are skipped.
            if (controlTargets.isEmpty()) {
                DeviceVisualEmptyState(
                    type = DeviceIconType.WirelessOff,
                    title = "暂无已连接设备",
                    detail = "连接支持的设备后，这里会显示真实设备状态。"
                )
            } else {
                // The summary appears only for two or more targets. It counts the selected ones,
                // so three targets with two selected show "已选 2 台设备". A single target gets no
                // summary line.
                if (controlTargets.size > 1) {
                    Text(
                        text = "已选 ${controlTargets.count { target ->
                            target.selected
                        }} 台设备 · 灯光同步选择不影响设备设置",
                        color = muted,
                        fontSize = 12.sp
                    )
                }
                // Each target gets one card with artwork, name, a fixed connection label, its
                // sync-selection state and a status button.
                controlTargets.forEach { target ->
                    Row(
                        modifier = Modifier.fillMaxWidth().background(
                            color = scheme.surface.copy(alpha = 0.72f),
                            shape = RoundedCornerShape(22.dp)
                        ).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The artwork resource is chosen from the target's protocolKey. A null
                        // contentDescription keeps the image out of accessibility, which leaves
                        // the name text to identify the row.
                        Image(
                            painter = painterResource(id = deviceTypeArtwork(target.protocolKey)),
                            contentDescription = null,
                            modifier = Modifier.size(48.dp).background(
                                color = scheme.primary.copy(alpha = 0.12f),
                                shape = CircleShape
                            )
                        )
                        Column(
                            modifier = Modifier.weight(weight = 1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                text = target.displayName,
                                color = ink,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = "应援设备 · 已连接",
                                color = muted,
                                fontSize = 12.sp
                            )
                            // This line reflects only target.selected. The summary above notes
                            // that this sync selection does not change device settings.
                            Text(
                                text = if (target.selected) "已加入灯光同步" else "未选为同步目标",
                                color = scheme.primary,
                                fontSize = 11.sp
                            )
                        }
                        // The profile is opened by address. The history rows below use the same
                        // callback, so a connected device and its history entry lead to the same
                        // profile.
                        TextButton(
                            onClick = { onOpenDeviceProfile(target.address) },
                            colors = ButtonDefaults.textButtonColors(
                                containerColor = scheme.primary,
                                contentColor = Color.White
                            ),
                            contentPadding = PaddingValues(
                                horizontal = 12.dp,
                                vertical = 8.dp
                            )
                        ) {
                            Text(
                                text = "状态",
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
            // The trailing badge shows nearbyDevices.size, which is independent of the count shown
            // in the header.
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "附近设备",
                    modifier = Modifier.weight(weight = 1f),
                    color = muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "${nearbyDevices.size} 台",
                    modifier = Modifier.background(
                        color = scheme.primary.copy(alpha = 0.12f),
                        shape = CircleShape
                    ).padding(
                        horizontal = 10.dp,
                        vertical = 5.dp
                    ),
                    color = scheme.primary,
                    fontSize = 12.sp
                )
            }
            // The title is chosen in order, and blocked wins over searching, so blocked=true with
            // searching=true still asks for Bluetooth permission. The detail text only tells
            // blocked apart from everything else.
            if (nearbyDevices.isEmpty()) {
                DeviceVisualEmptyState(
                    type = DeviceIconType.WirelessOff,
                    title = if (blocked) "请允许蓝牙权限" else if (searching) "正在搜索附近设备" else "没有搜索到附近设备",
                    detail = if (blocked) "允许夭光使用蓝牙后，即可搜索和连接应援棒。" else "可以手动扫描，搜索到后手动选择连接。"
                )
                // The permission button appears only while access is blocked and no nearby device
                // is listed.
                if (blocked) {
                    TextButton(
                        onClick = onRequestPermissions,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            text = "授权蓝牙并搜索应援设备",
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            } else {
                // Every nearby device is drawn by DeviceSwitchRow, which receives onConnectDevice
                // unchanged, so the connect action is decided by the caller.
                nearbyDevices.forEach { device ->
                    DeviceSwitchRow(device, onConnectDevice)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = "本机历史记录",
                    modifier = Modifier.weight(weight = 1f),
                    color = muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // The "更多" link to the full history appears only when at least one remembered
                // device exists.
                if (rememberedDevices.isNotEmpty()) {
                    TextButton(
                        onClick = onOpenHistory
                    ) {
                        Text(
                            text = "更多",
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            if (rememberedDevices.isEmpty()) {
                DeviceVisualEmptyState(
                    type = DeviceIconType.Clock,
                    title = "暂无历史设备",
                    detail = "连接过的设备会在这里保留，重新连接后刷新状态。"
                )
            } else {
                // Keying each entry by address ties whatever the swipe row remembers to that
                // device, so removing or reordering entries does not move that state onto a
                // neighbouring row.
                rememberedDevices.forEach { device ->
                    key(device.address) {
                        // A swipe only stores the device in pendingHistoryRemoval.
                        // rememberedDevices is not changed here, so the entry stays listed until
                        // the caller acts on that state. A tap opens the same profile as a
                        // connected target's status button.
                        DeviceHistorySwipeRow(
                            device.address,
                            onRemove = {
                                pendingHistoryRemoval.value = device
                            },
                            onClick = {
                                onOpenDeviceProfile(device.address)
                            }
                        ) {
                            DeviceHistoryRow(device = device)
                        }
                    }
                }
            }
            // The 84dp spacer adds empty room after the last history row at the end of the
            // scrollable content.
            Spacer(modifier = Modifier.height(84.dp))
        }
    }
}
