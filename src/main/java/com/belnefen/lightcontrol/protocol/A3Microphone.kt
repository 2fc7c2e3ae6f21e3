/*
 * Immutable microphone settings; defaults are enabled, not strip, mode 1, sensitivity 50 and
 * brightness 30.
 */
package com.belnefen.lightcontrol.protocol

data class A3Microphone(
    val enabled: Boolean = true,
    val strip: Boolean = false,
    val mode: Int = 1,
    val foreground: LightRgbColor = LightRgbColor(255, 0, 0),
    val background: LightRgbColor = LightRgbColor(0, 0, 0),
    val sensitivity: Int = 50,
    val brightness: Int = 30
)
