/*
 * Converts a catalog into a cache string and back. encode rebuilds the catalog JSON, checks that
 * LightProtocolCatalogParser accepts it, and wraps it with the source and save time. decode
 * unwraps that envelope and sends it through the same parser, so both directions share one format.
 */
package com.belnefen.lightcontrol.protocol

import org.json.JSONArray
import org.json.JSONObject

object LightProtocolCatalogCacheCodec {
    fun encode(catalog: LightProtocolCatalog): String? {
        // Only protocols that still carry their raw JSON are written, and entries whose raw is
        // null are left out of the cache.
        val protocols = JSONArray(catalog.protocols.mapNotNull { entry ->
            entry.raw?.let { JSONObject(it) }
        })
        val effects = JSONArray(catalog.effects.map { entry ->
            JSONObject()
                .put("id", entry.id)
                .put("protocolKeys", JSONArray(entry.protocolKeys.toList()))
                .put("status", entry.status.name.lowercase())
                .put("title", entry.title)
                .put("kind", entry.kind)
                .put("visualKind", entry.visualKind)
                .put("category", entry.category)
                .put("requiresMulti", entry.requiresMulti)
        })
        val document = JSONObject()
            .put("revision", catalog.revision)
            .put("protocols", protocols)
            .put("effects", effects)
            .put("protocolTombstones", JSONArray(catalog.protocolTombstones.toList()))
            .put("effectTombstones", JSONArray(catalog.effectTombstones.toList()))
            .put(
                "noChange",
                protocols.length() == 0 &&
                    effects.length() == 0 &&
                    catalog.protocolTombstones.isEmpty() &&
                    catalog.effectTombstones.isEmpty()
            )
        // Parsing the built document first means a catalog the parser rejects is never cached, and
        // encode returns null instead.
        if (LightProtocolCatalogParser.catalog(document.toString(), catalog.source, preferPackages = false) == null) {
            return null
        }
        return JSONObject()
            .put("source", catalog.source)
            .put("savedAt", catalog.updatedAtMillis)
            .put("catalog", document)
            .toString()
    }

    /**
     * Malformed JSON, a missing catalog, source or savedAt key, or a parser rejection all give
     * null, and savedAt replaces updatedAtMillis.
     */
    fun decode(raw: String): LightProtocolCatalog? = runCatching {
        val document = JSONObject(raw)
        LightProtocolCatalogParser.catalog(
            raw = document.getJSONObject("catalog").toString(),
            source = document.getString("source"),
            preferPackages = false
        )?.copy(updatedAtMillis = document.getLong("savedAt"))
    }.getOrNull()
}
