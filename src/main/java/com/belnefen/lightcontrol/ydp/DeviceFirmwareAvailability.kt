/*
 * Immutable value record of a firmware series string, its supported and published flags, and a
 * transport string.
 */
package com.belnefen.lightcontrol.ydp

data class DeviceFirmwareAvailability(
    val series: String,
    val supported: Boolean,
    val published: Boolean,
    val transport: String,
)
