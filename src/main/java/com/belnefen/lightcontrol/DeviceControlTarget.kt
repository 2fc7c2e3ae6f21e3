/*
 * Device entry with address and name; by default selected, protocol key lumaband,
 * LightMode.SINGLE, isA3 false.
 */
package com.belnefen.lightcontrol

import com.belnefen.lightcontrol.protocol.LightMode

internal data class DeviceControlTarget(
    val address: String,
    val displayName: String,
    val selected: Boolean = true,
    val protocolKey: String = "lumaband",
    val lightMode: LightMode = LightMode.SINGLE,
    val isA3: Boolean = false,
)
