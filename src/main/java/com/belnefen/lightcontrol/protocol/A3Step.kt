/*
 * Holds one step's settings; the defaults give pattern 1 at speed 50, red on black, segmented.
 */
package com.belnefen.lightcontrol.protocol

data class A3Step(
    val pattern: Int = 1,
    val speed: Int = 50,
    val foreground: LightRgbColor = LightRgbColor(255, 0, 0),
    val background: LightRgbColor = LightRgbColor(0, 0, 0),
    val reversed: Boolean = false,
    val segmented: Boolean = true,
)
