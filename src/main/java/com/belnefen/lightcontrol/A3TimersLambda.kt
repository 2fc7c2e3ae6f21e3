/*
 * Renders the editing controls for one device timer slot from Compose state that the caller owns
 * and passes in by reference. When no slot is selected it shows a hint. Otherwise, Cancel clears
 * the selection, and Confirm builds an A3TimerSlot from the form values. It then sends a
 * TimerChange over the slot list last read from the device.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnefen.lightcontrol.protocol.A3Operation
import com.belnefen.lightcontrol.protocol.A3TimerSlot
import com.belnefen.lightcontrol.protocol.LightRgbColor
import java.time.LocalDateTime

/**
 * Every field is a state holder, so reads inside invoke see the caller's current values, and the
 * write to index reaches the caller.
 */
internal class A3TimersLambda(private val index: MutableIntState, private val send: (A3Operation) -> Unit, private val base: MutableState<List<A3TimerSlot>?>, private val unknown: MutableState<Boolean>, private val replaceUnknown: MutableState<Boolean>, private val repeatMask: MutableIntState, private val at: MutableState<LocalDateTime>, private val action: MutableIntState, private val color: MutableState<LightRgbColor>, private val mode: MutableIntState, private val speed: MutableIntState, private val brightness: MutableIntState) {
    @Composable
    operator fun invoke() {
        @Composable fun anonymous() {
            // A negative index means no slot is being edited.
            if (index.intValue < 0) Text("最多 6 个设备任务；先读取，再添加或编辑。", style = MaterialTheme.typography.bodySmall) else Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Setting -1 switches this composable back to the hint text.
                OutlinedButton(onClick = { index.intValue = -1 }) { Text("取消") }
                // Confirm needs a loaded list, and it needs replaceUnknown when the slot contents
                // are unknown. It also needs either a repeat mask or a future time, so a one-off
                // timer set a minute in the past stays disabled. The enabled check covers the
                // later base.value!! reads. Action 0 creates an off slot. Action 2 passes the
                // colour, and action 3 passes the mode. Action 1 passes neither.
                Button(modifier = Modifier.weight(1f), enabled = base.value != null && (!unknown.value || replaceUnknown.value) && (repeatMask.intValue != 0 || at.value.isAfter(LocalDateTime.now())), onClick = {
                    val slot = A3TimerSlot.create(at.value, repeatMask.intValue, action.intValue != 0, if (action.intValue == 2) color.value else null, if (action.intValue == 3) mode.intValue else null, speed.intValue, brightness.intValue)
                    val previous = base.value!![index.intValue]
                    // An existing slot keeps its enabled flag.
                    send(A3Operation.TimerChange(base.value!!, index.intValue, if (previous.empty) slot else slot.toggled(previous.enabled)))
                }) { Text("确认修改") }
            }
        }

        anonymous()
    }
}
