/*
 * Holds one scanned BLE device's address, name and rssi.
 */
package com.belnefen.lightcontrol.transmitter

data class TxBleDevice(
    val address: String,
    val name: String,
    val rssi: Int,
)
