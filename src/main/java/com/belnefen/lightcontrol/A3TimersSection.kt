/*
 * A Compose form section that edits one scheduled light timer by writing straight into
 * caller-owned state holders. The date and time pickers, repeat chips and delay field set when and
 * how often it fires. The action choice decides which extra fields are drawn: a colour for action
 * 2, and mode, speed and brightness for action 3. Each callback only assigns a holder, so the next
 * recomposition redraws the section and the caller reads the final values from those same holders.
 */
package com.belnefen.lightcontrol

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.widget.DatePicker
import android.widget.TimePicker
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.belnefen.lightcontrol.protocol.LightRgbColor
import java.time.LocalDateTime

/**
 * The class keeps no state of its own: every field except context is a holder shared with the
 * caller, and each edit lands there at once.
 */
internal class A3TimersSection(
    private val context: Context,
    private val at: MutableState<LocalDateTime>,
    private val repeatMask: MutableIntState,
    private val unknown: MutableState<Boolean>,
    private val replaceUnknown: MutableState<Boolean>,
    private val action: MutableIntState,
    private val color: MutableState<LightRgbColor>,
    private val mode: MutableIntState,
    private val speed: MutableIntState,
    private val brightness: MutableIntState,
    private val delayMinutes: MutableIntState,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun ColumnScope.invoke() {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Keyed on context only, yet the lambda reads at.value when clicked, so the dialog
            // always opens on the current date even though the lambda is cached.
            val showDatePicker = androidx.compose.runtime.remember(context) {
                {
                    DatePickerDialog(
                        context,
                        { _: DatePicker, y: Int, m: Int, d: Int ->
                            at.value = LocalDateTime.of(y, m + 1, d, at.value.hour, at.value.minute)
                        },
                        at.value.year,
                        at.value.monthValue - 1,
                        at.value.dayOfMonth,
                    ).show()
                    Unit
                }
            }
            TextButton(onClick = showDatePicker) {
                RepeatDateLabel(at)
            }
            val showTimePicker = androidx.compose.runtime.remember(context) {
                {
                    TimePickerDialog(
                        context,
                        { _: TimePicker, h: Int, m: Int ->
                            at.value = at.value.withHour(h).withMinute(m)
                        },
                        at.value.hour,
                        at.value.minute,
                        true,
                    ).show()
                    Unit
                }
            }
            TextButton(onClick = showTimePicker) {
                RepeatTimeLabel(at)
            }
        }

        Text(
            "重复 · 不选择则执行一次",
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            RepeatMaskChips(repeatMask)
        }



        // Shown only while unknown is set; the toggle below writes its choice into replaceUnknown.
        if (unknown.value) {
            Text("此任务包含暂不支持编辑的参数，原始内容仍保留。")
            val replace = replaceUnknown.value
            val onReplace = androidx.compose.runtime.remember {
                { visible: Boolean ->
                    replaceUnknown.value = visible
                    Unit
                }
            }
            A3Toggle("用下方参数替换", replace, onReplace)
        }
        val actionValue = action.intValue
        // The keys 0 to 3 are the codes written into action and tested by the branches below.
        val actionLabels = mapOf(0 to "关灯", 1 to "开灯", 2 to "RGB 颜色", 3 to "内置模式")
        val onAction = androidx.compose.runtime.remember {
            { choice: Int ->
                action.intValue = choice
                Unit
            }
        }
        A3Choice("动作", actionValue, actionLabels, onAction)



        // The branches read action.intValue directly, so they switch as soon as a new choice
        // recomposes the section.
        if (action.intValue == 2) {
            val current = color.value
            val onColor = androidx.compose.runtime.remember {
                { candidate: LightRgbColor ->
                    color.value = candidate
                    Unit
                }
            }
            A3ColorField("颜色", current, onColor)
        }
        if (action.intValue == 3) {
            // The toggle counts as on exactly when mode is 255, and turning it off resets mode to
            // 1, the first key of the 1..100 list.
            val auto = mode.intValue == 255
            val onAuto = androidx.compose.runtime.remember {
                { visible: Boolean ->
                    mode.intValue = if (visible) 255 else 1
                    Unit
                }
            }
            A3Toggle("自动轮播", auto, onAuto)
            // The list is hidden while mode is 255, so 255 never needs a label of its own.
            if (mode.intValue != 255) {
                val modeValue = mode.intValue
                val modeLabels = (1..100).associateWith { "模式 $it" }
                val onMode = androidx.compose.runtime.remember {
                    { choice: Int ->
                        mode.intValue = choice
                        Unit
                    }
                }
                A3Choice("内置模式", modeValue, modeLabels, onMode)
            }
            val speedValue = speed.intValue
            val onSpeed = androidx.compose.runtime.remember {
                { candidate: Int ->
                    speed.intValue = candidate
                    Unit
                }
            }
            A3Number("速度", speedValue, 1..100, onSpeed)
            val brightnessValue = brightness.intValue
            val onBrightness = androidx.compose.runtime.remember {
                { candidate: Int ->
                    brightness.intValue = candidate
                    Unit
                }
            }
            A3Number("亮度（%）", brightnessValue, 0..100, onBrightness)
        }

        val delayValue = delayMinutes.intValue
        val onDelay = androidx.compose.runtime.remember {
            { candidate: Int ->
                delayMinutes.intValue = candidate
                Unit
            }
        }
        A3Number("延迟分钟", delayValue, 1..1440, onDelay)
        val onSetNow = androidx.compose.runtime.remember {
            {
                // Reads delayMinutes at click time: at 10:07:42 with a delay of 15 this gives
                // 10:22 with seconds zeroed. withSecond leaves the fraction of a second in place.
                at.value = LocalDateTime.now()
                    .plusMinutes(delayMinutes.intValue.toLong())
                    .withSecond(0)
                // Clearing the mask turns the task into a one-time run.
                repeatMask.intValue = 0
                Unit
            }
        }
        TextButton(onClick = onSetNow) {
            SetNowLabel(delayMinutes)
        }

        // The warning applies only to one-time tasks whose time is not after now. It is checked
        // during composition, so it appears only when something recomposes after that time has
        // passed.
        if (repeatMask.intValue == 0 && !at.value.isAfter(LocalDateTime.now())) {
            Text("请选择未来时间。", color = MaterialTheme.colorScheme.error)
        }
    }
}
