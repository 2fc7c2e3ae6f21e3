package com.belnefen.lightcontrol.ble

import com.belnefen.lightcontrol.protocol.LightProtocolProfile

/** A light seen by a scan: its address, the name it shows, the last signal strength and the protocol it matched. */
data class LightBleDevice(
    val address: String,
    val displayName: String,
    val rssi: Int,
    val profile: LightProtocolProfile,
)
