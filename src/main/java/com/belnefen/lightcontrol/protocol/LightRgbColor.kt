/*
 * An RGB color whose clamped() copy pins each channel into 0..255, so 300 becomes 255.
 */
package com.belnefen.lightcontrol.protocol

data class LightRgbColor(
    val red: Int,
    val green: Int,
    val blue: Int,
) {
    fun clamped(): LightRgbColor = copy(
        red = red.coerceIn(0, 255),
        green = green.coerceIn(0, 255),
        blue = blue.coerceIn(0, 255),
    )
}
