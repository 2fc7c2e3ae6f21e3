/*
 * Pairs a display name with a Compose Color value.
 */
package com.belnefen.lightcontrol

import androidx.compose.ui.graphics.Color

internal data class ColorOption(val name: String, val color: Color)
