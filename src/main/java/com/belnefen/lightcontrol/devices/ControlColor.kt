/*
 * Optional RGB value with a label; brightness defaults to 100.
 */
package com.belnefen.lightcontrol.devices

data class ControlColor(
    val rgb: Int?,
    val label: String,
    val brightness: Int = 100
)
