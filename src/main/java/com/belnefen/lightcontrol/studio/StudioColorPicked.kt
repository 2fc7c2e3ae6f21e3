/*
 * Handles a color chosen in the picker by saving it as a hex StudioColor appended to the stored
 * list, then selecting it and leaving adding mode once the save succeeds.
 */
package com.belnefen.lightcontrol.studio

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

internal class StudioColorPicked(
    private val colors: List<StudioColor>,
    private val onDrag: ((StudioColor, Offset) -> Unit)?,
    private val selected: StudioColor,
    private val onChoose: (StudioColor) -> Unit,
    private val prefs: SharedPreferences,
    private val message: MutableState<String?>,
    private val adding: MutableState<Boolean>
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        val value = StudioColor.hex(color.toArgb())
        // distinct() keeps a color that is already in the list at its first position instead of
        // adding it twice.
        StudioColorCardsSave(prefs, message, (colors + value).distinct())
        // A non-null message after the save means it failed, so selection and adding mode stay
        // unchanged.
        if (message.value == null) {
            if (onDrag == null && value != selected) onChoose(value)
            adding.value = false
        }
    }
}
