/*
 * Outcome of one catalog fetch, with flags for legacy fallback, delta and no change.
 */
package com.belnefen.lightcontrol.protocol

data class LightProtocolCatalogFetchResult(
    val catalog: LightProtocolCatalog,
    val usedLegacyFallback: Boolean,
    val usedDelta: Boolean,
    val noChange: Boolean
)
