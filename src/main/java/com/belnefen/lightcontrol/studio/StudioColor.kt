/*
 * Represents an RGB colour with channels from 0 to 1, blends two colours, and converts to and from
 * JSON, packed 24-bit hex values and ARGB ints.
 */
package com.belnefen.lightcontrol.studio

import kotlin.math.roundToInt

import org.json.JSONObject

data class StudioColor(val r: Double, val g: Double, val b: Double) {
    /**
     * False for NaN, infinity or any channel outside 0..1; read() checks this flag.
     */
    val valid: Boolean get() = listOf(r, g, b).all { it.isFinite() && it in 0.0..1.0 }

    fun mix(other: StudioColor, amount: Double): StudioColor {
        // amount is clamped, so 1.5 acts as 1 and returns other's channels, while .5 gives the
        // midpoint of each channel.
        val a = amount.coerceIn(0.0, 1.0)
        return StudioColor(r + (other.r - r) * a, g + (other.g - g) * a, b + (other.b - b) * a)
    }

    fun json(): JSONObject = JSONObject().put("r", r).put("g", g).put("b", b)

    // Opaque ARGB value.
    fun rgb(): Int = ((r * 255).roundToInt() shl 16) or (0xff shl 24) or
        ((g * 255).roundToInt() shl 8) or (b * 255).roundToInt()

    companion object {
        val purple = hex(0x9A65F7)
        val palette = listOf(0x9A65F7, 0xF28AB9, 0x8EB8F4, 0xFFC655, 0xFFF4DF, 0xF6B682).map(::hex)
        val black = hex(0)
        // Each 8-bit field is divided by 255, so 0xff maps to 1.0, and bits above the low 24 are
        // ignored.
        fun hex(value: Int): StudioColor = StudioColor(
            ((value shr 16) and 0xff) / 255.0,
            ((value shr 8) and 0xff) / 255.0,
            (value and 0xff) / 255.0
        )
        fun read(json: JSONObject): StudioColor = StudioColor(
            json.decimal("r"),
            json.decimal("g"),
            json.decimal("b")
        ).also { it.valid.checkProgram() }
    }
}
