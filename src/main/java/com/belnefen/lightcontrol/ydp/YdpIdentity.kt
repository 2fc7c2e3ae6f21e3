/*
 * Value type grouping a device's protocol, Bluetooth name, model and serial.
 */
package com.belnefen.lightcontrol.ydp

data class YdpIdentity(
    val protocol: String,
    val bluetoothName: String,
    val model: String,
    val serial: String
)
