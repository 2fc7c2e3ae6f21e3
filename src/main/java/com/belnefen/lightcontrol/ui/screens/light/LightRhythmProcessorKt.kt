/*
 * Color helpers for rhythm rendering: dimming, linear blending, channel-wise maximum, brightness
 * and hex text, each building a new LightRgbColor rather than changing one.
 */
package com.belnefen.lightcontrol.ui.screens.light

import com.belnefen.lightcontrol.protocol.LightRgbColor
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The amount is clamped to 0–1, so this can only dim a color, never brighten it.
 */
internal fun LightRgbColor.rhythmScale(amount: Double): LightRgbColor {
    val scale = amount.coerceIn(0.0, 1.0)
    return LightRgbColor(
        red = (red * scale).roundToInt(),
        green = (green * scale).roundToInt(),
        blue = (blue * scale).roundToInt()
    )
}

/** The renderer's call form of [rhythmScale]. */
@JvmName("rhythmScaleOf")
internal fun rhythmScale(color: LightRgbColor, amount: Double): LightRgbColor = color.rhythmScale(amount)

/**
 * An amount of 0 gives a and 1 gives b. Halfway between 0 and 255 gives 127.5, which rounds to
 * 128.
 */
internal fun rhythmBlend(a: LightRgbColor, b: LightRgbColor, amount: Double): LightRgbColor {
    val t = amount.coerceIn(0.0, 1.0)
    return LightRgbColor(
        red = (a.red + (b.red - a.red) * t).roundToInt(),
        green = (a.green + (b.green - a.green) * t).roundToInt(),
        blue = (a.blue + (b.blue - a.blue) * t).roundToInt()
    )
}

internal fun rhythmMax(a: LightRgbColor, b: LightRgbColor): LightRgbColor {
    return LightRgbColor(
        red = max(a.red, b.red),
        green = max(a.green, b.green),
        blue = max(a.blue, b.blue)
    )
}

/**
 * The strongest channel decides, so pure red (255, 0, 0) counts as 1.0.
 */
internal val LightRgbColor.rhythmBrightness: Double
    get() = max(red, max(green, blue)) / 255.0

/**
 * Two uppercase hex digits per channel, so (255, 0, 16) becomes "FF0010".
 */
internal fun LightRgbColor.rhythmHex(): String {
    return "%02X%02X%02X".format(red, green, blue)
}
