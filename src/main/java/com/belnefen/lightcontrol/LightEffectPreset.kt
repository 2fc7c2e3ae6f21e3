/*
 * Data class holding one light effect preset, where equality and hashing use all six fields.
 */
package com.belnefen.lightcontrol

data class LightEffectPreset(
    val title: String,
    val kind: String,
    val visualKind: String,
    val category: String,
    val requiresMulti: Boolean,
    val protocolKeys: Set<String>
)
