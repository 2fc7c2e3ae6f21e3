/*
 * Renders one dropdown item per SignDraft preset and writes the chosen preset into state owned by
 * the caller.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.PresetMenuItems(
    presetState: MutableState<String>,
    expandedState: MutableState<Boolean>
) {
    SignDraft.presets.forEach { preset ->
        DropdownMenuItem(
            text = { Text(preset) },
            onClick = {
                presetState.value = preset
                expandedState.value = false
            }
        )
    }
}
