/*
 * Renders a countdown timer sheet for switching the light off, where two number wheels edit hour
 * and minute state owned by the caller and two buttons report the choice. The wheels write
 * straight into the hours and minutes MutableIntState objects. The separate total argument picks
 * the hint text and the save button's behaviour. Cancelling always calls onCancelTimer. Saving
 * calls onSelectMinutes(total), except when total is zero, when it also calls onCancelTimer.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Body of the countdown timer sheet: hour/minute wheels plus cancel and save actions.
@Composable
internal fun LightTimerSheetContent(
    dark: Boolean,
    hours: MutableIntState,
    minutes: MutableIntState,
    total: Int,
    lightAccent: Color,
    onSelectMinutes: (Int) -> Unit,
    onCancelTimer: () -> Unit
) {
    // The screen height in dp is read so the sheet can be capped relative to the display.
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // heightIn comes before height, so the 476dp request is clamped to 85% of screen height. For
    // example, on a 500dp screen the box becomes 425dp, and the scrollable column below keeps the
    // clipped content reachable.
    Box(Modifier.fillMaxWidth().heightIn(max = screenHeight * 0.85f).height(476.dp), contentAlignment = Alignment.Center) {
        AppGradientBackground(dark)
        Column(
            Modifier.padding(start = 18.dp, top = 20.dp, end = 18.dp, bottom = 38.dp).fillMaxWidth().verticalScroll(rememberScrollState()).clip(RoundedCornerShape(28.dp)).background(MaterialTheme.colorScheme.surface.copy(alpha = 0.66f)).border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(28.dp)).padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // A 42 by 5 dp pill at the top of the card, drawn slightly stronger in dark mode.
            Box(Modifier.size(42.dp, 5.dp).clip(CircleShape).background(ink.copy(alpha = if (dark) 0.22f else 0.16f)))
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The title reads "timed turn-off". The subtitle says the countdown runs from the
                // moment of saving and then switches the light off.
                Text("定时关闭", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = ink, lineHeight = 26.sp)
                Text("按倒计时关闭：从保存开始计算，到点自动关闭灯光", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = ink.copy(alpha = 0.62f), textAlign = TextAlign.Center, lineHeight = 16.sp)
            }
            A3EditorEntry(A3EditorKind.TIMERS)
            Row(
                Modifier.fillMaxWidth(0.88f).clip(RoundedCornerShape(24.dp)).background(MaterialTheme.colorScheme.surface.copy(alpha = 0.65f)).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Each wheel hands a picked value to its lambda, which stores it in the shared
                // state. 23 and 59 are passed for the hour and minute wheels.
                TimerNumberWheel(hours.intValue, 23, "小时", Modifier.weight(1f)) { value ->
                    hours.intValue = value
                }
                Text("时", fontSize = 20.sp, fontWeight = FontWeight.Black, color = ink.copy(alpha = 0.72f))
                TimerNumberWheel(minutes.intValue, 59, "分钟", Modifier.weight(1f)) { value ->
                    minutes.intValue = value
                }
                Text("分", fontSize = 20.sp, fontWeight = FontWeight.Black, color = ink.copy(alpha = 0.72f))
            }
            // A zero total explains that 00:00 means no timer. Otherwise the text quotes the hours
            // and minutes state, not total, and says the app sends an off command to the current
            // light stick when the countdown ends.
            Text(
                text = if (total == 0) {
                    "当前为 00 时 00 分，表示不启用定时关闭。拖动分钟或小时后保存，即从当前时间开始倒计时。"
                } else {
                    "保存后会倒计时 ${hours.intValue} 小时 ${minutes.intValue} 分钟；倒计时结束时，App 会向当前应援棒下发关灯指令。"
                },
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                color = ink.copy(alpha = 0.62f),
                textAlign = TextAlign.Center,
                lineHeight = 17.sp,
                modifier = Modifier.padding(horizontal = 8.dp)
            )
            Row(
                Modifier.fillMaxWidth().clip(CircleShape).background(ink.copy(alpha = if (dark) 0.10f else 0.05f)).padding(6.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The cancel button forwards onCancelTimer unchanged, whatever total is.
                LightTimerAction("取消定时", LightIconType.CloseCircle, false, lightAccent, Modifier.weight(1f), onCancelTimer)
                // Label, icon and action all follow total. With total 0 it reads "keep without
                // timer", shows the clock and calls onCancelTimer. With total 90 it reads "save
                // countdown", shows the check and calls onSelectMinutes(90).
                LightTimerAction(if (total == 0) "保持不定时" else "保存倒计时", if (total == 0) LightIconType.Clock else LightIconType.Check, true, lightAccent, Modifier.weight(1f)) {
                    if (total == 0) onCancelTimer() else onSelectMinutes(total)
                }
            }
        }
    }
}
