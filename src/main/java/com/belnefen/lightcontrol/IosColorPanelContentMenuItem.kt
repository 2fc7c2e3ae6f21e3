/*
 * Supplies the delete entry for a custom-color dropdown menu. Selecting it closes the menu through
 * the shared showMenu state and asks the caller to delete the attached color.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class IosColorPanelContentMenuItem(
    private val item: LightCustomColorItem?,
    private val onRequestDeleteCustomColor: (LightCustomColorItem) -> Unit,
    private val showMenu: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        menuScope: ColumnScope
    ) {
        DropdownMenuItem(
            text = { Text("删除") },
            onClick = {
                showMenu.value = false
                if (item != null) onRequestDeleteCustomColor(item)
            }
        )
    }
}
