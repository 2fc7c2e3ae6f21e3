/*
 * Picks the save button's label from two flags. A non-null movingLandscape selects the first text;
 * otherwise landscape.value selects the second text when true and the third when false.
 */
package com.belnefen.lightcontrol.ui.screens.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal class BackgroundSaveLabel(
    private val movingLandscape: Boolean?,
    private val landscape: MutableState<Boolean>,
) {
    @Composable
    internal fun RowScope.Content() {
        // Branches are checked in order, so movingLandscape overrides landscape even when
        // landscape is true.
        Text(when { movingLandscape != null -> "\u4fdd\u5b58\u4f4d\u7f6e"; landscape.value -> "\u5b8c\u6210\u88c1\u5207"; else -> "\u4e0b\u4e00\u6b65\uff1a\u88c1\u5207\u6a2a\u5c4f\u80cc\u666f" }, fontSize = 17.sp, textAlign = TextAlign.Center)
    }
}
