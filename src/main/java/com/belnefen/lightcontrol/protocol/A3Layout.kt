/*
 * Models an LED strip setup (chip, colour order, point and segment counts) and checks it against
 * fixed limits. icNames picks the chip table by variant, and ledVersion widens it when variant is
 * not 1. rgbw and orders follow from ic, and valid checks every field against these tables and
 * ranges.
 */
package com.belnefen.lightcontrol.protocol

data class A3Layout(
    val variant: Int,
    val points: Int,
    val segments: Int,
    val ic: Int,
    val order: Int,
    val extraPoints: Int,
    val extraSegments: Int,
) {
    fun icNames(ledVersion: Int): Map<Int, String> = if (variant == 1) {
        mapOf(1 to "WS2812B", 2 to "WS2811", 3 to "UCS1903", 4 to "SK6812", 5 to "SK6812RGBW", 6 to "INK1003", 7 to "UCS2904B")
    } else {
        mapOf(1 to "WS2812B", 2 to "SM16703", 3 to "SM16704", 4 to "WS2811", 5 to "UCS1903", 6 to "SK6812", 7 to "SK6812RGBW", 8 to "INK1003", 9 to "UCS2904B") +
            (if (ledVersion >= 2) mapOf(10 to "JY1903") else emptyMap()) +
            (if (ledVersion >= 3) mapOf(11 to "WS2812E", 38 to "WS2815F") else emptyMap())
    }

    /**
     * These codes match the RGBW-capable entries of the chip tables above.
     */
    val rgbw: Boolean get() = ic in if (variant == 1) setOf(5, 7) else setOf(3, 7, 9)
    /**
     * RGBW chips get 12 orders, with W appended and then prepended, and order indexes this list.
     */
    val orders: List<String> get() = listOf("RGB", "RBG", "GRB", "GBR", "BRG", "BGR").let { base -> if (rgbw) base.map { "${it}W" } + base.map { "W$it" } else base }
    /**
     * Applies only to single-segment layouts that are already valid, e.g. 300 points is accepted,
     * and 301 or segments=2 give null.
     */
    fun changingPointCount(count: Int, ledVersion: Int): A3Layout? = if (segments == 1 && valid(ledVersion) && count in 1..300) copy(points = count).takeIf { it.valid(ledVersion) } else null

    fun valid(ledVersion: Int): Boolean =
        variant in 0..1 && points in 1..300 && segments in 1..2048 && points * segments <= 2048 &&
            ic in icNames(ledVersion) && order in orders.indices && extraPoints in 0..150 && extraSegments in 0..64 && extraPoints * extraSegments <= 960
}
