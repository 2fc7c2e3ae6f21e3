/*
 * Renders the body of the growth check-in card inside the caller's column: a headline and
 * subtitle, a row of three metrics, a level note, and one action button. The text, metric values,
 * button label, enabled state and callback are all picked from the same flags (login, loading,
 * busy, sync status and today's check-in). Nothing is remembered here, so the caller must pass new
 * values after a check-in or login finishes for the card to change.
 */
package com.belnefen.lightcontrol.ui.screens.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnefen.lightcontrol.MineLineIcon
import com.belnefen.lightcontrol.MineIcon
import com.belnefen.lightcontrol.data.account.GrowthCheckInDay
import com.belnefen.lightcontrol.data.account.GrowthSnapshot

/**
 * Declared on ColumnScope so its rows stack in the caller's column. status is only searched for a
 * failure marker in the headline, while currentStatus, when not blank, replaces the default
 * subtitle for logged-in users.
 */
@Composable
internal fun ColumnScope.GrowthCardContent(
    snapshot: GrowthSnapshot,
    isLoggedIn: Boolean,
    busy: Boolean,
    day: GrowthCheckInDay,
    loading: Boolean,
    reward: Int,
    onCheckIn: () -> Unit,
    onLogin: () -> Unit,
    status: String,
    currentStatus: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Priority is loading first, then (logged-in only) a status containing the failure
            // marker, then checkedToday. Guests skip the status check. For example, with
            // loading=false, logged in and a failing status, the retry text shows even if
            // checkedToday is true.
            Text(
                if (loading) "账号积分同步中" else if (isLoggedIn) if (status.contains("失败")) "同步失败，待重试" else if (day.checkedToday) "今天已签到" else "今天还未签到" else {
                    if (day.checkedToday) "今天已签到" else "今天还未签到"
                },
                fontSize = 25.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                if (!isLoggedIn) {
                    "游客模式下仅保留本机记录，登录后才会同步账号积分。"
                } else {
                    // ifBlank falls back to the check-in hint only when currentStatus is empty or
                    // whitespace.
                    currentStatus.ifBlank {
                        if (day.checkedToday) "明天继续来，连续天数会保留。" else "点一下签到，领取今天的闪耀积分。"
                    }
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
        Box(
            Modifier
                .size(64.dp)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.82f), CircleShape),
            contentAlignment = Alignment.Center,
        ) { MineLineIcon(MineIcon.Spark, Modifier.size(34.dp), Color.White) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        GrowthMetric(
            "连续",
            "${snapshot.streak} 天",
            MineIcon.Spark,
            MaterialTheme.colorScheme.secondary,
            Modifier.weight(1f),
        )
        GrowthMetric(
            "积分",
            if (isLoggedIn && !snapshot.available) "待同步" else snapshot.points.toString(),
            MineIcon.Diamond,
            MaterialTheme.colorScheme.primary,
            Modifier.weight(1f),
        )
        GrowthMetric(
            if (day.checkedToday) "明日" else "连签明日",
            "+${day.tomorrowReward}",
            MineIcon.Gift,
            Color(0xFFFF9800),
            Modifier.weight(1f),
        )
    }
    Text(
        "当前 ${snapshot.level.label}，签到、首次绑定和真实连接会请求账号服务入账；每日打开、灯控操作和广播同步仍待接入。",
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 15.sp,
    )
    // This order differs from the headline: guest, busy, checkedToday, then loading. A checked-in
    // user therefore sees the already-checked label even while loading.
    val actionLabel = if (!isLoggedIn) "请先登录后签到" else if (busy) "签到同步中..." else if (day.checkedToday) "已签到" else if (loading) "账号积分同步中" else "立即签到，领取 +$reward 积分"
    // Enabled only when neither busy nor loading, and the user is a guest or has not checked in
    // today. Guests get onLogin and logged-in users get onCheckIn. For example, logged in with
    // checkedToday=true gives a disabled button.
    GrowthAction(actionLabel, !busy && !loading && (!isLoggedIn || !day.checkedToday), if (isLoggedIn) onCheckIn else onLogin)
    Text("签到按北京时间每天 08:00 更新，记录日期以账号服务为准。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 16.sp)
}
