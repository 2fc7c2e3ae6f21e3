/*
 * Turns a colour setting into RGB colours for rhythm lighting. With custom on, the three hex
 * strings are parsed; otherwise fixed HSV hues and white are used. gradient maps a wrapping
 * position to a palette colour, and heat maps an intensity to a dim-to-bright ramp that ends at
 * the accent. Both rely on the private blend, hsv and rgb helpers. The Saver stores the setting
 * for Compose as a four-item list.
 */
package com.belnefen.lightcontrol.ui.screens.light

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.belnefen.lightcontrol.protocol.LightRgbColor
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

data class LightRhythmColorConfig(
    val custom: Boolean = false,
    val primaryHex: String = "#F00056",
    val secondaryHex: String = "#4B00FF",
    val accentHex: String = "#FFFFFF",
) {
    val primary: LightRgbColor
        get() = if (custom) rgb(primaryHex) else hsv(0.78, 0.90)

    val secondary: LightRgbColor
        get() = if (custom) rgb(secondaryHex) else hsv(0.52, 0.90)

    val accent: LightRgbColor
        get() = if (custom) rgb(accentHex) else LightRgbColor(255, 255, 255)

    fun gradient(position: Float, hue: Float = 0f): LightRgbColor = gradient(position.toDouble(), hue.toDouble())

    // Custom colours blend primary -> secondary -> accent; otherwise a smoothed walk over fixed hue stops.
    fun gradient(position: Double, hue: Double = 0.0): LightRgbColor {
        // Keeps only the fractional part, so 1.25 and -0.75 both give 0.25 and the gradient
        // repeats every unit.
        val t = position - floor(position)
        return if (custom) {
            // Each half covers a full blend: t = 0.75 gives (0.75 - 0.5) * 2 = 0.5, halfway from
            // secondary to accent.
            if (t < 0.5) blend(primary, secondary, t * 2.0) else blend(secondary, accent, (t - 0.5) * 2.0)
        } else {
            val stops = doubleArrayOf(0.00, 0.055, 0.135, 0.295, 0.545, 0.690, 0.805)
            val shiftedT = (t + hue * 0.18).let { it - floor(it) }
            // Each of the seven stops covers 1/7 of the cycle; shiftedT 0.5 gives scaled 3.5,
            // index 3, next 4 and local 0.5.
            val scaled = shiftedT * stops.size
            val index = floor(scaled).toInt().coerceIn(0, stops.lastIndex)
            // Wrapping from the last stop back to stop 0 keeps the cycle continuous.
            val next = (index + 1) % stops.size
            val local = scaled - floor(scaled)
            // Smoothstep leaves 0.5 at 0.5 but flattens both ends, so the colour eases in and out
            // at each stop.
            val smooth = local * local * (3.0 - 2.0 * local)
            // The first hue gets at most +0.018 and the second the same amount subtracted, which
            // makes the pair wobble slowly along the position.
            val drift = sin((t * 1.9 + hue * 2.7) * PI * 2.0) * 0.018
            blend(hsv(stops[index] + hue * 0.035 + drift, 0.88), hsv(stops[next] + hue * 0.035 - drift, 0.88), smooth)
        }
    }

    fun heat(amount: Float): LightRgbColor = heat(amount.toDouble())

    fun heat(amount: Double): LightRgbColor {
        val t = amount.coerceIn(0.0, 1.0)
        // Below 0.55 the colour ramps from primary at 35% brightness up to full primary; above
        // that it goes from primary to accent, so 0.775 gives (0.775 - 0.55) / 0.45 = 0.5.
        return if (t < 0.55) blend(LightRgbColor((primary.red * 0.35).roundToInt(), (primary.green * 0.35).roundToInt(), (primary.blue * 0.35).roundToInt()), primary, t / 0.55)
        else blend(primary, accent, (t - 0.55) / 0.45)
    }

    private fun rgb(hex: String): LightRgbColor {
        // A string that fails to parse becomes 0, giving (0, 0, 0); only the low 24 bits feed the
        // channels.
        val value = hex.removePrefix("#").toIntOrNull(16) ?: 0
        return LightRgbColor((value shr 16) and 0xFF, (value shr 8) and 0xFF, value and 0xFF)
    }

    private fun blend(a: LightRgbColor, b: LightRgbColor, t: Double): LightRgbColor {
        val k = t.coerceIn(0.0, 1.0)
        return LightRgbColor(
            (a.red + (b.red - a.red) * k).roundToInt(),
            (a.green + (b.green - a.green) * k).roundToInt(),
            (a.blue + (b.blue - a.blue) * k).roundToInt(),
        )
    }

    // HSV to RGB at full value; the hue wraps into [0, 1).
    private fun hsv(hue: Double, saturation: Double): LightRgbColor {
        val h = (hue - floor(hue)) * 6.0
        val i = floor(h).toInt()
        val f = h - i
        val p = 1.0 - saturation
        val q = 1.0 - saturation * f
        val t = 1.0 - saturation * (1.0 - f)
        // This is the six-sector HSV mapping at value 1. i stays in 0..5 because h is below 6, so
        // else is sector 5.
        val (r, g, b) = when (i % 6) {
            0 -> Triple(1.0, t, p)
            1 -> Triple(q, 1.0, p)
            2 -> Triple(p, 1.0, t)
            3 -> Triple(p, q, 1.0)
            4 -> Triple(t, p, 1.0)
            else -> Triple(1.0, p, q)
        }
        return LightRgbColor((r * 255).roundToInt(), (g * 255).roundToInt(), (b * 255).roundToInt())
    }

    companion object {
        /**
         * The order of the saved list must match the indices that restore reads back.
         */
        val Saver: Saver<LightRhythmColorConfig, Any> = listSaver(
            save = { listOf(it.custom, it.primaryHex, it.secondaryHex, it.accentHex) },
            restore = { LightRhythmColorConfig(it[0] as Boolean, it[1] as String, it[2] as String, it[3] as String) }
        )
    }
}
