package com.belnefen.lightcontrol.studio

import kotlin.math.roundToInt

data class StudioFrame(val color: StudioColor, val brightness: Double) {
    /**
     * ARGB of each light on the screen preview (up to its ten lights): every light shows this
     * colour, its alpha the brightness.
     */
    val colors: List<Int> get() = List(10) { (color.rgb() and 0xffffff) or ((brightness.coerceIn(0.0, 1.0) * 255).roundToInt() shl 24) }

    companion object {
        /**
         * Black at zero brightness.
         */
        val off = StudioFrame(StudioColor.black, 0.0)
    }
}
