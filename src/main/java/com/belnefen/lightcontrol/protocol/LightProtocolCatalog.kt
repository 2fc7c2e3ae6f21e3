/*
 * Holds one revision of the light protocol and effect catalog, together with the removed-key
 * tombstones, a timestamp and the source it came from.
 */
package com.belnefen.lightcontrol.protocol

data class LightProtocolCatalog(
    val revision: String,
    val protocols: List<RemoteLightProtocolCatalogEntry>,
    val effects: List<RemoteLightEffectCatalogEntry>,
    val protocolTombstones: Set<String>,
    val effectTombstones: Set<String>,
    val updatedAtMillis: Long,
    val source: String,
    val noChange: Boolean = false
) {
    /**
     * Entries with a blank key or a blank checksum are skipped, and when two entries share a key
     * the later one's checksum wins.
     */
    val protocolChecksums: Map<String, String>
        get() = protocols
            .filter { it.key.isNotBlank() && it.checksum.isNotBlank() }
            .associate { it.key to it.checksum }

    companion object {
        val Empty = LightProtocolCatalog(
            revision = "",
            protocols = emptyList(),
            effects = emptyList(),
            protocolTombstones = emptySet(),
            effectTombstones = emptySet(),
            updatedAtMillis = 0L,
            source = "bundled-baseline"
        )
    }
}
