/*
 * Bundles a Compose Brush with an Offset and a Size; all three are read-only.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush

internal class StudioTrackPaint(
    val brush: Brush,
    val offset: Offset,
    val size: Size
)
