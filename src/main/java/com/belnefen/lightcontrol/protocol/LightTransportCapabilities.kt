/*
 * Transport flags where, by default, only BLE writes are on and both broadcasts are off.
 */
package com.belnefen.lightcontrol.protocol

data class LightTransportCapabilities(
    val bleWrite: Boolean = true,
    val bleBroadcast: Boolean = false,
    val androidBroadcastSupported: Boolean = false,
)
