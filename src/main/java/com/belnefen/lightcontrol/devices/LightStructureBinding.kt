/*
 * Bundles a device address, name, save callback and supportsA3Count flag, all with empty or no-op
 * defaults.
 */
package com.belnefen.lightcontrol.devices

internal data class LightStructureBinding(
    val address: String = "",
    val name: String = "",
    val save: (LightStructureConfig) -> Unit = {},
    val supportsA3Count: Boolean = false,
)
