/*
 * Picks the catalog to keep after a protocol catalog fetch, from the fetch's noChange and
 * usedDelta flags and whether a cached catalog exists. Unchanged and delta fetches are layered
 * over the cache, or over the bundled baseline when nothing is cached, while a full fetch replaces
 * the cache apart from its non-operational entries.
 */
package com.belnefen.lightcontrol.protocol

internal object LightProtocolRefreshPolicy {
    fun catalogAfterFetch(
        fetch: LightProtocolCatalogFetchResult,
        cachedCatalog: LightProtocolCatalog?,
        bundledBaselineCatalog: LightProtocolCatalog,
        builtInRemovedProtocolKeys: Set<String> = emptySet(),
    ): LightProtocolCatalog {
        return when {
            // An unchanged fetch that still carries tombstones is merged like a delta, and revival
            // is allowed only for a protocol-sync source without legacy fallback.
            fetch.noChange && LightProtocolCatalogMerge.hasTombstonePayload(fetch.catalog) -> LightProtocolCatalogMerge.mergeCatalogLayers(
                base = cachedCatalog ?: bundledBaselineCatalog,
                overlay = fetch.catalog,
                builtInRemovedProtocolKeys = builtInRemovedProtocolKeys,
                allowTombstoneRevival = fetch.catalog.source == "protocol-sync" && !fetch.usedLegacyFallback,
            )
            // A plain no-change result keeps the cache, or the baseline when nothing is cached.
            fetch.noChange -> cachedCatalog ?: bundledBaselineCatalog
            fetch.usedDelta -> LightProtocolCatalogMerge.mergeCatalogLayers(
                base = cachedCatalog ?: bundledBaselineCatalog,
                overlay = fetch.catalog,
                builtInRemovedProtocolKeys = builtInRemovedProtocolKeys,
                allowTombstoneRevival = fetch.catalog.source == "protocol-sync" && !fetch.usedLegacyFallback,
            )
            cachedCatalog != null -> {
                // Only non-operational cached entries are carried over beneath a full fetch.
                val cachedBase = cachedCatalog.copy(
                    protocols = cachedCatalog.protocols.filter { !it.status.isOperational },
                    effects = cachedCatalog.effects.filter { !it.status.isOperational },
                )
                // The full fetch is layered over the leftover cached entries, with tombstone
                // revival always off.
                LightProtocolCatalogMerge.mergeCatalogLayers(
                    base = cachedBase,
                    overlay = fetch.catalog,
                    builtInRemovedProtocolKeys = builtInRemovedProtocolKeys,
                    allowTombstoneRevival = false,
                )
            }
            else -> fetch.catalog
        }
    }
}
