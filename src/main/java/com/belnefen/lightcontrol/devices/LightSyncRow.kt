/*
 * Carries a row's device address, name, profileKey, detail text and ready, selected and updating
 * flags.
 */
package com.belnefen.lightcontrol.devices

internal data class LightSyncRow(
    val address: String,
    val name: String,
    val profileKey: String,
    val ready: Boolean,
    val selected: Boolean,
    val detail: String,
    val updating: Boolean = false,
)
