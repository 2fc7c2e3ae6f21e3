/*
 * Packs one frame's level, hue, color config and beat inputs into one immutable value that
 * compares field by field.
 */
package com.belnefen.lightcontrol.ui.screens.light

data class RhythmRenderContext(
    val energy: Double,
    val transient: Double,
    val signal: Double,
    val low: Double,
    val mid: Double,
    val high: Double,
    val hue: Double,
    val colors: LightRhythmColorConfig,
    val beat: Boolean,
)
