/*
 * Pairs a protocol key with checksum, status and nullable profile; raw stays null unless given.
 */
package com.belnefen.lightcontrol.protocol

data class RemoteLightProtocolCatalogEntry(
    val key: String,
    val checksum: String,
    val status: LightProtocolCatalogStatus,
    val profile: LightProtocolProfile?,
    val raw: String? = null,
    val broadcastOnly: Boolean = false,
)
