/*
 * Three presets, each with a title and a target that lies within its minimum-to-maximum range.
 */
package com.belnefen.lightcontrol.studio

enum class StudioComplexity(
    val title: String,
    val target: Int,
    val minimum: Int,
    val maximum: Int
) {
    simple("简洁", 22000, 15000, 30000),
    moderate("适中", 8000, 5000, 12000),
    rich("丰富", 3500, 2000, 5000)
}
