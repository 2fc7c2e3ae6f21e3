/*
 * Small composables the A3 editors are built from: hints, a readback status row, chip choices,
 * switches, range sliders, a hex colour field with swatch, and the timer repeat, date and delay
 * labels. Values come in as parameters or caller-owned state holders, and changes go out through
 * callbacks or by writing those holders, so the caller owns every setting. Only the colour field
 * remembers anything of its own, the typed text, so half-typed input stays on screen while only
 * parseable colours reach the caller.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belnefen.lightcontrol.protocol.A3Query
import com.belnefen.lightcontrol.protocol.LightRgbColor
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/** A short hint under an A3 setting. */
@Composable
internal fun A3Help(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Whether the device answered these readbacks in the last minute, with a button that asks again. */
@Composable
internal fun A3ReadStatus(control: A3UiControl, queries: List<A3Query>) {
    // The clock is read during composition, so freshness is judged only when this row recomposes;
    // the label does not change by itself as time passes.
    val now = System.currentTimeMillis()
    // all() on an empty list is true, so with no queries the row reports the parameters as read.
    val fresh = queries.all { control.details.fresh(it, now) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(if (fresh) "已读取设备当前参数" else "尚未读取设备参数", Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall)
        // A tap requests every listed query again, in list order.
        TextButton(onClick = { queries.forEach { control.read(it) } }) { Text("读取") }
    }
}

/** One choice out of labelled values, shown as chips. */
@Composable
internal fun A3Choice(label: String, selected: Int, options: Map<Int, String>, onSelect: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A selected value with no entry shows as the bare number, e.g. selected 7 with no key 7
        // shows "label：7", and then no chip is highlighted.
        Text("$label：${options[selected] ?: selected}", style = MaterialTheme.typography.bodyMedium)
        androidx.compose.foundation.lazy.LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips follow the map's iteration order; elementAt walks the entries from the start
            // for each index.
            items(options.size) { index ->
                val (value, text) = options.entries.elementAt(index).toPair()
                // Tapping the chip that is already selected calls onSelect with the same value
                // again; there is no deselect.
                FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(text) })
            }
        }
    }
}

/** An on/off setting. */
@Composable
internal fun A3Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The switch shows the checked parameter, so it only moves once the caller passes the new
        // value back.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** A whole number within a range, set with a slider. */
@Composable
internal fun A3Number(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    Column {
        // The label shows the value unclamped, while the slider below draws it clamped, e.g. 500
        // with range 1..300 reads 500 but sits at 300.
        Text("$label：$value", style = MaterialTheme.typography.bodyMedium)
        // The slider is continuous; each move is rounded and clamped, e.g. 42.6 reports 43, so a
        // drag can report the same whole number many times.
        Slider(
            value = value.coerceIn(range).toFloat(),
            onValueChange = { onChange(it.roundToInt().coerceIn(range)) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
        )
    }
}

/** A colour typed as #RRGGBB, with a swatch of the current value. */
@Composable
internal fun A3ColorField(label: String, color: LightRgbColor, onChange: (LightRgbColor) -> Unit) {
    // Keyed on the colour: when the caller passes a different colour, the typed text is replaced
    // by a3Hex of it and any partial typing is lost.
    var text by remember(color) { mutableStateOf(a3Hex(color)) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The swatch shows the caller's colour, not the text, so while the text is invalid it
        // keeps the last accepted colour.
        Box(Modifier.size(28.dp).background(Color(color.red, color.green, color.blue), RoundedCornerShape(6.dp)))
        // Every keystroke updates the text, but onChange fires only when it parses; isError parses
        // the current text again.
        OutlinedTextField(
            value = text,
            onValueChange = { typed -> text = typed; parseA3Color(typed)?.let(onChange) },
            label = { Text(label) },
            isError = parseA3Color(text) == null,
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
    }
}

/** The foreground colour and, when there is one, the background colour. */
@Composable
internal fun A3Palette(
    foreground: LightRgbColor,
    background: LightRgbColor?,
    foregroundLabel: String,
    backgroundLabel: String,
    onForeground: (LightRgbColor) -> Unit,
    onBackground: (LightRgbColor) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        A3ColorField(foregroundLabel, foreground, onForeground)
        // With a null background only the foreground field is shown and onBackground is never
        // called.
        background?.let { A3ColorField(backgroundLabel, it, onBackground) }
    }
}

/**
 * Reads the holder's value, so the label recomposes when the date in the holder changes.
 */
@Composable
internal fun RepeatDateLabel(at: MutableState<LocalDateTime>) {
    Text(at.value.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")))
}

/**
 * Shows the holder's time in 24-hour hours and minutes.
 */
@Composable
internal fun RepeatTimeLabel(at: MutableState<LocalDateTime>) {
    Text(at.value.format(DateTimeFormatter.ofPattern("HH:mm")))
}

/** The weekdays a timer repeats on: bit 1 is Monday up to bit 7, Sunday; bit 0 is never set. */
@Composable
internal fun RepeatMaskChips(repeatMask: MutableIntState) {
    // Index 0 (Monday) uses bit 1, value 2, up to index 6 (Sunday) at bit 7, value 128; Monday
    // plus Wednesday gives 2 or 8, a mask of 10.
    listOf("一", "二", "三", "四", "五", "六", "日").forEachIndexed { index, day ->
        val bit = 1 shl (index + 1)
        FilterChip(
            selected = repeatMask.intValue and bit != 0,
            onClick = { repeatMask.intValue = repeatMask.intValue xor bit },
            label = { Text("周$day") },
        )
    }
}

@Composable
internal fun SetNowLabel(delayMinutes: MutableIntState) {
    // Shows the delay in the holder; the text reads as one run that many minutes from now.
    Text("从现在起 ${delayMinutes.intValue} 分钟后执行一次")
}
