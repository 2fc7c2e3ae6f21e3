/*
 * Renders one of two device screens filled with fixed sample data, so their layout can be viewed
 * without hardware or an account. The profile flag picks the screen, and only onBack is passed
 * through; every other callback is an empty lambda that ignores the action.
 */
package com.belnefen.lightcontrol.devices

import androidx.compose.runtime.Composable

@Composable
fun DeviceLayoutReview(profile: Boolean, onBack: () -> Unit) {
    // True shows the single-device profile screen, and false shows the device list.
    if (profile) {
        // connected is false, so the screen is drawn in its disconnected state.
        DeviceProfileScreen(
            device = RememberedDevice("layout-only", "离线样例 · 应援棒", "", 0L),
            connected = false,
            statusText = "待同步",
            saveText = "离线排版样例，未连接设备",
            could = true,
            onSelectCommandType = {},
            onSelectAsset = {},
            onBack = onBack,
            onImportPhoto = {},
            onImportGif = {},
            onPickInterface = {},
            onUseAppIdle = {},
            onClearInbox = {},
            onApplyPalette = {}
        )
    } else {
        // The two local rows differ in their flags and in the third RememberedDevice argument, so
        // two differently configured rows appear together. selectedCount stays 0 and bleScanning
        // stays true.
        DeviceCenterScreen(
            title = "设备列表 · 离线样例",
            bleScanning = true,
            bleStatus = "离线样例",
            cloudDevices = listOf(DeviceCenterCloudRow("sample", "离线样例 · 应援棒", "样例状态", "样例设备资料，不代表真实账号")),
            localDevices = listOf(
                DeviceCenterLocalRow(RememberedDevice("sample-current", "连接行排版样例", "belnefen_ydp", 0L), true, false, true, false, "样例 · 未连接硬件"),
                DeviceCenterLocalRow(RememberedDevice("sample-history", "历史行排版样例", "broadcast_bracelet", 0L), false, false, false, false, "样例 · 未连接硬件")
            ),
            selectedCount = 0,
            scanHint = "离线排版样例",
            cloudHint = "未扫描",
            onBack = onBack,
            onDeleteSelected = {},
            onCleanupDuplicates = {},
            onScan = {},
            onRefresh = {},
            onCloudSelectionChange = {},
            onLocalSelectionChange = {},
            onConnect = {},
            onDisconnect = {}
        )
    }
}
