/*
 * Connects the microphone draft's two colours to A3Palette. In strip mode the second colour
 * control is hidden by passing null.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.protocol.A3Microphone

@Composable
internal fun ColumnScope.A3MicPaletteSection(
    mic: MutableState<A3Microphone>
) = A3Palette(
    mic.value.foreground,
    if (mic.value.strip) null else mic.value.background,
    "主色",
    "落点",
    {
        // In strip mode each foreground change is also written to background, so the two stay
        // equal while the second control is hidden.
        mic.value = mic.value.copy(
            foreground = it,
            background =
            if (mic.value.strip) it else mic.value.background
        )
    },
    {
        mic.value = mic.value.copy(background = it)
    }
)
