/*
 * Holds one rendered rhythm frame: the pixel colors plus the numeric readings and status text that
 * go with them.
 */
package com.belnefen.lightcontrol.ui.screens.light

import com.belnefen.lightcontrol.protocol.LightRgbColor

data class RhythmFrame(
    val pixels: List<LightRgbColor>,
    val intensity: Double,
    val signal: Double,
    val bars: List<Double>,
    val sensitivity: Double,
    val inputGain: Double,
    val status: String,
) {
    /**
     * Uses the first pixel, or black when pixels is empty.
     */
    val output: LightRgbColor
        get() = pixels.firstOrNull() ?: LightRgbColor(0, 0, 0)
}
