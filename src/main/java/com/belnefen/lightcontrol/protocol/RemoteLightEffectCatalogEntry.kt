/*
 * Describes one remote light effect by id, linked protocol keys and catalog status, with defaulted
 * display fields.
 */
package com.belnefen.lightcontrol.protocol

data class RemoteLightEffectCatalogEntry(
    val id: String,
    val protocolKeys: Set<String>,
    val status: LightProtocolCatalogStatus,
    val title: String = "",
    val kind: String = "",
    val visualKind: String = "",
    val category: String = "单灯",
    val requiresMulti: Boolean = false,
)
