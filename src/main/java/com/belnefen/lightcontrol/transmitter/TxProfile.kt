/*
 * Describes a profile by id, label, zone count and experimental flag.
 */
package com.belnefen.lightcontrol.transmitter

data class TxProfile(
    val id: String,
    val label: String,
    val zones: Int,
    val experimental: Boolean,
)
