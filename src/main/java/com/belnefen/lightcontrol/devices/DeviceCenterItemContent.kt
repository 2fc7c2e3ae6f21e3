package com.belnefen.lightcontrol.devices

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Must be called inside a lazy list item. Clicking a card writes a title/body pair into notice; it
 * does not read it.
 */
@Composable
private fun LazyItemScope.DeviceCenterHeaderStats(
    isLoggedIn: Boolean,
    cloudStatus: String,
    cloud: List<DeviceCenterCloudRow>,
    rows: List<DeviceCenterLocalRow>,
    nearbyCount: Int,
    scheme: ColorScheme,
    notice: MutableState<Pair<String, String>>,
) {
    // Each card takes weight 1f, so the three share the width equally.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The cloud card shows the not-logged-in text before anything else. While syncing or
        // retrying it shows the status text instead of a count, so a stale count is not shown
        // mid-sync.
        listOf(
            "云端账号" to (if (!isLoggedIn) "未登录" else if (cloudStatus in listOf("同步中", "待重试")) cloudStatus else cloud.size.toString()),
            "本机历史" to rows.size.toString(),
            "附近扫描" to nearbyCount.toString(),
        ).forEach { (label, value) ->
            Card(
                modifier = Modifier.weight(1f).clickable(onClick = remember(label, cloudStatus) {
                    {
                        // 点击统计卡时写入对应的说明标题和内容
                        notice.value = if (label == "云端账号") {
                            "账号云端设备" to "这里只统计当前登录账号已同步到服务器的设备。状态：$cloudStatus。"
                        } else if (label == "本机历史") {
                            "本机历史设备" to "这里统计这台手机保存过的当前设备和历史设备，不等同于账号云端设备。"
                        } else {
                            "附近扫描设备" to "这里统计本次蓝牙扫描发现的附近设备，不会计入账号云端设备数。"
                        }
                    }
                }),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = scheme.surface.copy(alpha = 0.6f)),
                border = BorderStroke(1.dp, scheme.outlineVariant.copy(alpha = 0.78f * scheme.outlineVariant.alpha)),
            ) {
                // The border alpha is scaled relative to the theme's own alpha, e.g. 1.0 gives
                // 0.78 and 0.5 gives 0.39.
                Column(Modifier.padding(12.dp)) {
                    Text(label, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    Text(value, color = scheme.onSurface, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}
