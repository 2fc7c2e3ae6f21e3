/*
 * Renders the account's cloud device section as one lazy-list item: a header row with an
 * explanatory note and, for logged-in users, a refresh button, then exactly one body chosen from
 * login state, sync status and the device list. All state comes in as immutable constructor values
 * plus the refresh callback, so changed state needs a new instance. invoke runs inside a lazy item
 * with its LazyItemScope.
 */
package com.belnefen.lightcontrol.devices

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.LazyItemScope

internal class DeviceCenterCloudItem(
    private val isLoggedIn: Boolean,
    private val cloudStatus: String,
    private val cloud: List<DeviceCenterCloudRow>,
    private val scheme: ColorScheme,
    private val onRefreshCloud: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            DeviceCenterCard(
                title = "账号云端设备"
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "这里以当前登录账号的云端记录为准，不把本机历史和附近扫描混成总数。",
                        modifier = Modifier.weight(1f),
                        color = scheme.onSurface.copy(alpha = 0.58f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    if (isLoggedIn) {
                        // The button is hidden when logged out and disabled while cloudStatus
                        // equals the syncing string, so a refresh cannot be started on top of one
                        // already running.
                        TextButton(
                            onClick = onRefreshCloud,
                            enabled = cloudStatus != "同步中"
                        ) {
                            Text("刷新")
                        }
                    }
                }

                // Branch order matters: login is checked first, then the two status strings, then
                // emptiness, so an empty or stale list is never shown as having no devices while
                // syncing or waiting to retry.
                if (!isLoggedIn) {
                    DeviceCenterEmptyState(
                        title = "未登录账号",
                        detail = "登录后会从服务器同步当前账号的设备列表。",
                        account = true
                    )
                } else if (cloudStatus == "同步中") {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    DeviceCenterEmptyState(
                        symbol = "refresh",
                        title = "账号设备同步中",
                        detail = "正在同步云端设备，请稍等。"
                    )
                } else if (cloudStatus == "待重试") {
                    DeviceCenterEmptyState(
                        symbol = "warning",
                        title = "账号设备待重试",
                        detail = "当前未拿到云端设备列表，本机历史仅供本机参考。"
                    )
                } else if (cloud.isEmpty()) {
                    DeviceCenterEmptyState(
                        symbol = "box",
                        title = "暂无账号云端设备",
                        detail = "连接并完成账号同步后，这里会显示当前账号的设备。"
                    )
                } else {
                    // One row per cloud entry, in list order, with no sorting or deduplication
                    // here.
                    cloud.forEach { device -> DeviceCenterCloudDeviceRow(device) }
                }
            }
        }
    }
}
