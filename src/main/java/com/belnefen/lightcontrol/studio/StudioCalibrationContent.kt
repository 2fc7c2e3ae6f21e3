/*
 * Renders a panel for calibrating how far light playback runs ahead of or behind the music, stored
 * in milliseconds as lightAdvanceMs on the program. The step buttons, the reset button and the
 * free-text seconds field all go through submit to onChange with close set to false, so the panel
 * stays open. Each edit first calls editGate.invalidate and then mirrors the new value into
 * advanceState, which holds the field's text.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import java.util.Locale

internal class StudioCalibrationContent(
    private val program: StudioProgram,
    private val busy: Boolean,
    private val editGate: StudioPanelEditGate,
    private val advanceState: MutableState<String>,
    private val onChange: (Boolean, (StudioProgram) -> StudioProgram, () -> Unit) -> Unit,
) {
    @Composable
    fun ColumnScope.PanelContent() {
        Text(
            text = when {
                program.lightAdvanceMs == 0 -> "音乐与灯光同步"
                program.lightAdvanceMs > 0 -> "灯光提前 ${"%.1f".format(Locale.US, program.lightAdvanceMs.toDouble() / 1000.0)} 秒"
                else -> "灯光延后 ${"%.1f".format(Locale.US, -program.lightAdvanceMs.toDouble() / 1000.0)} 秒"
            },
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Steps start from the program's current value, not the field text, so the next step
            // overwrites any unparsed text in the field.
            TextButton(onClick = { shift(program.lightAdvanceMs - 1_000) }, enabled = !busy) { Text("延后 1s") }
            TextButton(onClick = { shift(program.lightAdvanceMs + 1_000) }, enabled = !busy) { Text("提前 1s") }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            TextButton(onClick = { shift(program.lightAdvanceMs - 100) }, enabled = !busy) { Text("延后 0.1s") }
            TextButton(onClick = { shift(program.lightAdvanceMs + 100) }, enabled = !busy) { Text("提前 0.1s") }
        }
        StudioFormField(
            value = advanceState.value,
            onChange = { text ->
                if (!busy) {
                    editGate.invalidate()
                    advanceState.value = text
                    // Only a parseable value is written to the program; the field keeps the raw text
                    val advance = text.millisFromDecimalSeconds()
                    if (advance != null) submit(false, { it.changed { j -> j.put("lightAdvanceMs", advance) } })
                }
            },
            placeholder = "0.0",
            label = "偏移秒数",
            invalid = advanceState.value.millisFromDecimalSeconds() == null,
        )
        Text("正数提前，负数延后；偏移仅影响当前音源，不改变分享节目的片段。", fontSize = 12.sp)
        TextButton(onClick = { shift(0) }, enabled = !busy) { Text("恢复同步") }
    }

    /**
     * Sets an absolute offset and rewrites the field as seconds, so 1500 becomes 1.5 and 0 becomes
     * 0.0, matching what was submitted.
     */
    private fun shift(target: Int) {
        if (!busy) {
            editGate.invalidate()
            advanceState.value = (target / 1000.0).toString()
            submit(false, { it.changed { j -> j.put("lightAdvanceMs", target) } })
        }
    }

    /**
     * When after is null, onChange still gets a callback, which does nothing.
     */
    private fun submit(close: Boolean, transform: (StudioProgram) -> StudioProgram, after: (() -> Unit)? = null) {
        onChange(close, transform) { after?.invoke() }
    }
}
