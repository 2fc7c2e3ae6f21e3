/*
 * Renders two parts of the device center list: a row of three tappable stat cards, and a toolbar
 * card with protocol-refresh, lighting-sync and protocol-status controls. Neither part keeps state
 * of its own. Data comes in as parameters and actions leave through callbacks. Tapping a stat card
 * or the status text writes a title and body pair into a MutableState supplied by the caller.
 */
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
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * Shows counts for the cloud account, local history and nearby scan side by side. Each card's
 * click fills notice with a heading and an explanation that separates that count from the other
 * two.
 */
@Composable
internal fun LazyItemScope.DeviceCenterHeaderStats(
    isLoggedIn: Boolean,
    cloudStatus: String,
    cloud: List<DeviceCenterCloudRow>,
    rows: List<DeviceCenterLocalRow>,
    nearbyCount: Int,
    scheme: ColorScheme,
    notice: MutableState<Pair<String, String>>,
) {
    // Each card gets weight 1f, so the three share the width equally. The click lambda is
    // remembered per label and cloudStatus because the cloud explanation embeds cloudStatus; a key
    // without it would keep showing an old status. The border alpha is multiplied by the theme's
    // own outlineVariant alpha instead of replacing it, so 1.0 becomes 0.78 and 0.5 becomes 0.39.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The cloud value is chosen in order. When logged out it shows "未登录". When cloudStatus is
        // "同步中" or "待重试" it shows that status. Otherwise it shows the row count, so with five
        // cloud rows and any other status it reads "5".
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
                Column(Modifier.padding(12.dp)) {
                    Text(label, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    Text(value, color = scheme.onSurface, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}

/**
 * Holds the toolbar's callbacks, colors and shared notice state, so the list can draw the card by
 * calling the instance through invoke.
 */
internal class DeviceCenterItemContent(
    private val protocolStatus: String,
    private val onAdvancedProtocol: () -> Unit,
    private val onRefreshProtocol: () -> Unit,
    private val onSync: () -> Unit,
    private val scheme: ColorScheme,
    private val noticeDelegate: MutableState<Pair<String, String>>
) {

    /**
     * The opt-in is required because combinedClickable is marked experimental in Compose
     * Foundation.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        DeviceCenterCard("") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 34.dp)
                    .padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tap refreshes the protocol, long press opens the advanced protocol options;
                // both are disabled while an update is running.
                Row(
                    modifier = Modifier
                        .heightIn(min = 34.dp)
                        .combinedClickable(
                            enabled = !protocolStatus.startsWith(
                                "正在更新"
                            ),
                            onLongClick = onAdvancedProtocol,
                            onClick = onRefreshProtocol
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The icon and label use the same "正在更新" prefix test as the enabled flag. This
                    // greys them to 46% onSurface at the same moment taps and long presses stop
                    // working.
                    DeviceCenterSymbol(
                        "refresh",
                        if (protocolStatus.startsWith(
                                "正在更新"
                            )
                        ) scheme.onSurface.copy(alpha = 0.46f) else scheme.primary,
                        Modifier.Companion.size(17.dp)
                    )
                    Text(
                        text = "更新协议",
                        color = if (protocolStatus.startsWith(
                                "正在更新"
                            )
                        ) scheme.onSurface.copy(alpha = 0.46f) else scheme.primary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Companion.Black
                    )
                }

                // Unlike the protocol control, the sync row has no disabled state and calls onSync
                // on every tap.
                Row(
                    modifier = Modifier
                        .heightIn(min = 34.dp)
                        .clickable(
                            onClick = onSync
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    DeviceCenterSymbol(
                        "wireless",
                        scheme.tertiary,
                        Modifier.Companion.size(17.dp)
                    )
                    Text(
                        text = "灯光同步目标",
                        color = scheme.tertiary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Companion.Black
                    )
                }

                // A blank protocolStatus, whether empty or whitespace only, is replaced with a
                // hint that the protocol updates silently when a device connects.
                val statusText =
                    protocolStatus.ifBlank { "连接设备时会自动静默更新" }
                // Weight 1f lets the status fill whatever width the two controls leave. maxLines 1
                // with an ellipsis keeps long status messages from growing the toolbar.
                Text(
                    text = statusText,
                    color = scheme.onSurface.copy(alpha = 0.48f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Companion.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Companion.Ellipsis,
                    modifier = Modifier
                        .weight(1.0f)
                        .clickable(
                            onClick = remember(protocolStatus) {
                                {
                                    // The lambda captures statusText, which is derived from
                                    // protocolStatus. Keying remember on protocolStatus rebuilds
                                    // it when the status changes, so the notice never shows stale
                                    // text.
                                    noticeDelegate.value = "设备协议" to statusText
                                }
                            }
                        )
                )
            }
        }
    }

}
