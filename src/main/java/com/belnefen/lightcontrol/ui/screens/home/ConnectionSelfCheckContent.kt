/*
 * Renders five PermissionCheckRow entries under two bold headings: Bluetooth comes first as the
 * one connection needs, followed by the rows needed only by specific features. Each status string
 * is shown as given, and each ok flag is either derived from it or fixed.
 */
package com.belnefen.lightcontrol.ui.screens.home

import com.belnefen.lightcontrol.ink
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ConnectionSelfCheckContent(
    blePermission: String,
    localNetworkStatus: String,
    microphoneStatus: String,
    photoStatus: String,
    cameraStatus: String
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("蓝牙连接必需", fontWeight = FontWeight.Bold)
        // From Android 12 (SDK S), BLE scanning needs the nearby-devices scan and connect grants,
        // while earlier releases need location instead. ok requires an exact match with the
        // granted literal, so any other text, including an empty string, shows as not ok.
        PermissionCheckRow(
            icon = ConnectionPermissionIcon.Bluetooth,
            label = "蓝牙",
            detail = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "需要附近设备的扫描与连接授权" else "此系统蓝牙扫描需要位置权限",
            status = blePermission,
            ok = blePermission == "已允许"
        )
        Text("仅在使用相应功能时需要", fontWeight = FontWeight.Bold)
        // ok is constant here (false) and in the photo row (true), so for these two rows only the
        // status text follows the arguments.
        PermissionCheckRow(
            icon = ConnectionPermissionIcon.Network,
            label = "本地网络",
            detail = "仅 Wi-Fi 设备发现使用；请核对同一网络",
            status = localNetworkStatus,
            ok = false
        )
        PermissionCheckRow(
            icon = ConnectionPermissionIcon.Mic,
            label = "麦克风",
            detail = "用于律动模式分析环境音乐",
            status = microphoneStatus,
            ok = microphoneStatus == "已允许"
        )
        PermissionCheckRow(
            icon = ConnectionPermissionIcon.Photo,
            label = "相册",
            detail = "用于更换首页和设备图片",
            status = photoStatus,
            ok = true
        )
        PermissionCheckRow(
            icon = ConnectionPermissionIcon.Camera,
            label = "相机",
            detail = "当前功能未使用相机",
            status = cameraStatus,
            ok = cameraStatus == "已允许" || cameraStatus == "无需授权"
        )
    }
}
