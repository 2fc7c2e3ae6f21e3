/*
 * Renders a studio timeline's segment-settings group as children of a caller's FlowRow: a bold
 * heading, a labelled switch bound to a shared MutableState, then optional palette-protection
 * content. The instance is built once with its flags and state, then invoked as a composable, and
 * each switch toggle writes back to the caller-owned state.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * FlowRow 内容：片段设置标题、新增片段开关，以及可选的调色板保护内容。
 */
@OptIn(ExperimentalLayoutApi::class)
internal class StudioTimelineFlowContent(
    private val paletteProtection: (@Composable () -> Unit)?,
    private val editable: Boolean,
    private val interactionEnabled: Boolean,
    private val addColors: MutableState<Boolean>,
) {
    /**
     * Children are emitted in this order, so the FlowRow places them in sequence and may wrap them
     * onto separate lines.
     */
    @Composable
    operator fun invoke(
        flowRowScope: FlowRowScope,
    ) {
        Text(
            "片段设置",
            modifier = Modifier.padding(vertical = 6.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("新增片段", fontSize = 11.sp)
            // Reading the state during composition redraws the switch whenever the caller changes
            // the state.
            val checked = addColors.value
            // The switch takes input only when both flags are true; editable true with
            // interactionEnabled false shows the current value but disabled.
            val enabled = editable && interactionEnabled
            Switch(
                checked = checked,
                onCheckedChange = { addColors.value = it },
                modifier = Modifier.height(32.dp),
                enabled = enabled,
            )
        }
        // When the lambda is null, nothing follows the switch row.
        paletteProtection?.invoke()
    }
}
