/*
 * Turns raw JSON text from the protocol catalog service into manifest, catalog and fetch-result
 * models, returning null whenever the text cannot be accepted. Each entry point parses the root
 * with rootObject, then unwraps an optional envelope object before reading fields through several
 * alias names. catalog builds protocol and effect records with protocolEntry and effectEntry, then
 * checks the whole set, so one bad, duplicate or incompatible entry rejects everything. The two
 * fetch-result helpers wrap catalog and add flags describing how the data was obtained.
 */
package com.belnefen.lightcontrol.protocol

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal object LightProtocolCatalogParser {
    /**
     * Missing revision becomes an empty string and blank paths fall back to fixed relative paths,
     * so any JSON object, even an empty one, yields a manifest; only non-object or unparseable
     * text gives null.
     */
    fun manifest(raw: String): LightProtocolCatalogManifest? {
        val root = rootObject(raw) ?: return null
        // The first of data, manifest and result that holds a JSON object wins; if none does, the
        // root itself is read, so wrapped and bare responses are both accepted.
        val payload = firstObject(root, "data", "manifest", "result") ?: root
        return LightProtocolCatalogManifest(
            revision = payload.firstString("revision", "catalogVersion", "catalog_version", "version").orEmpty(),
            noChange = payload.optFlexibleBoolean("noChange", "no_change") ?: false,
            catalogPath = payload.firstString(
                "catalogPath",
                "catalog_path",
                "fullPath",
                "full_path"
            ).orEmpty().ifBlank { "protocol-catalog" },
            deltaPath = payload.firstString(
                "deltaPath",
                "delta_path",
                "deltaURL",
                "delta_url"
            ).orEmpty().ifBlank { "protocol-catalog/delta" }
        )
    }

    /**
     * Sync responses prefer the protocolPackages array; usedDelta is the inverse of noChange, so a
     * noChange response reports neither a delta nor new data.
     */
    fun fetchResultFromProtocolSync(raw: String): LightProtocolCatalogFetchResult? {
        val catalog = catalog(raw, source = "protocol-sync", preferPackages = true) ?: return null
        return LightProtocolCatalogFetchResult(
            catalog = catalog,
            usedLegacyFallback = false,
            usedDelta = !catalog.noChange,
            noChange = catalog.noChange
        )
    }

    /**
     * Here the caller states whether the payload was a delta, and the protocol array aliases are
     * searched with protocolPackages last.
     */
    fun fetchResultFromCatalog(
        raw: String,
        source: String,
        usedDelta: Boolean
    ): LightProtocolCatalogFetchResult? {
        val catalog = catalog(raw, source = source, preferPackages = false) ?: return null
        return LightProtocolCatalogFetchResult(
            catalog = catalog.copy(
                noChange = catalog.noChange
            ),
            usedLegacyFallback = false,
            usedDelta = usedDelta,
            noChange = catalog.noChange
        )
    }

    /**
     * Returns null for a login-required payload, a rejected minimum app version, any unparseable
     * entry, duplicate keys or ids, an active non-broadcast protocol without a matching supported
     * profile, or a payload with nothing to apply.
     */
    fun catalog(raw: String, source: String, preferPackages: Boolean): LightProtocolCatalog? {
        val root = rootObject(raw) ?: return null
        val payload = firstObject(root, "data", "catalog", "result") ?: root
        if (payload.optBoolean("needLogin", false)) return null
        val minimumVersion = payload.firstString("minAppVersion")
        // A missing minAppVersion is passed on as null; whether that passes is decided by
        // LightCatalogCompatibility.
        if (!LightCatalogCompatibility.versionAllowed(minimumVersion)) return null
        // Example: a payload holding both protocols and protocol_packages yields protocol_packages
        // on the sync path but protocols otherwise.
        val protocolArray = if (preferPackages) {
            payload.optJSONArrayAny("protocolPackages", "protocol_packages") ?: payload.optJSONArrayAny(
                "protocols",
                "profiles",
                "items",
                "list",
                "records"
            )
        } else {
            payload.optJSONArrayAny(
                "protocols",
                "profiles",
                "items",
                "list",
                "records",
                "protocolPackages",
                "protocol_packages"
            )
        }
        val effectArray = payload.optJSONArrayAny(
            "effects",
            "effectPackages",
            "effect_packages"
        )
        // Non-object array elements are dropped here, which then makes the size comparison below
        // fail.
        val protocolObjects = protocolArray?.toObjectList().orEmpty()
        val effectObjects = effectArray?.toObjectList().orEmpty()
        val protocols = protocolObjects.mapNotNull(::protocolEntry)
        val effects = effectObjects.mapNotNull(::effectEntry)
        // Any entry that could not be parsed invalidates the whole catalog
        if (protocolArray != null && protocols.size != protocolArray.length()) return null
        // A missing array counts as zero entries rather than a failure.
        if (effectArray != null && effects.size != effectArray.length()) return null
        val protocolKeys = protocols.map { it.key }
        val effectIds = effects.map { it.id }
        // Duplicate protocol keys or effect ids reject the whole catalog instead of keeping one
        // copy.
        if (protocolKeys.distinct().size != protocolKeys.size) return null
        if (effectIds.distinct().size != effectIds.size) return null
        // Only ACTIVE, non-broadcast entries need a profile whose key equals the entry key and
        // that LightCatalogCompatibility supports; other entries are exempt because protocolEntry
        // never parses a profile for them.
        val unsafeActiveCommand = protocols.any {
            val activeCheck = it.status == LightProtocolCatalogStatus.ACTIVE && !it.broadcastOnly
            activeCheck && (it.profile == null || it.profile.key != it.key || !LightCatalogCompatibility.supports(it.profile))
        }
        if (unsafeActiveCommand) return null
        // Tombstones may be a JSON array or a comma, semicolon or newline separated string; the
        // first present alias is used even if its type is neither, which then gives an empty set.
        val protocolTombstones = (
            payload.opt("protocolTombstones")
                ?: payload.opt("protocol_tombstones")
                ?: payload.opt("removedProtocolKeys")
            ).stringSet()
        val effectTombstones = (
            payload.opt("effectTombstones")
                ?: payload.opt("effect_tombstones")
                ?: payload.opt("removedEffectKeys")
            ).stringSet()
        val revision = payload.firstString(
            "revision",
            "catalogVersion",
            "catalog_version",
            "version"
        ).orEmpty()
        val noChange = payload.optFlexibleBoolean("noChange", "no_change") ?: false
        // Example: {"revision":"7"} alone returns null, while {"revision":"7","noChange":true}
        // returns an empty catalog.
        val hasContent = protocols.isNotEmpty() ||
            effects.isNotEmpty() ||
            protocolTombstones.isNotEmpty() ||
            effectTombstones.isNotEmpty() ||
            noChange
        if (!hasContent) return null
        return LightProtocolCatalog(
            revision = revision,
            protocols = protocols,
            effects = effects,
            protocolTombstones = protocolTombstones,
            effectTombstones = effectTombstones,
            updatedAtMillis = System.currentTimeMillis(),
            source = source,
            noChange = noChange
        )
    }

    /**
     * Returns null only for a blank key or an active entry whose own minAppVersion is rejected; an
     * unparseable profile just leaves profile null, which catalog then rejects for active
     * non-broadcast entries.
     */
    private fun protocolEntry(json: JSONObject): RemoteLightProtocolCatalogEntry? {
        val key = json.firstString("protocolKey", "key", "id").orEmpty()
        if (key.isBlank()) return null
        // Unknown or missing status text falls back to the enabled flag, which itself defaults to
        // true, giving ACTIVE.
        val status = LightProtocolCatalogStatus.from(
            json.firstString("status"),
            enabledFallback = json.optFlexibleBoolean("enabled") ?: true
        )
        // The alias list includes version, so an entry's version string can serve as its checksum.
        val checksum = json.firstString("checksum", "hash", "digest", "version").orEmpty()
        val broadcastOnly = knownBroadcastOnly(json)
        val profile = if (status == LightProtocolCatalogStatus.ACTIVE && !broadcastOnly) {
            // The profile parser receives the whole entry JSON; any exception it throws becomes
            // null.
            runCatching { RemoteProtocolPackageParser.parseProfile(json.toString()) }.getOrNull()
        } else {
            null
        }
        val activeVersionAccepted = if (status == LightProtocolCatalogStatus.ACTIVE) {
            LightCatalogCompatibility.versionAllowed(json.firstString("minAppVersion"))
        } else {
            true
        }
        if (!activeVersionAccepted) return null
        return RemoteLightProtocolCatalogEntry(
            key = key,
            checksum = checksum,
            status = status,
            profile = profile,
            raw = json.toString(),
            broadcastOnly = broadcastOnly
        )
    }

    // A bracelet broadcast entry that carries no GATT write configuration at all
    private fun knownBroadcastOnly(json: JSONObject): Boolean {
        // Every condition must hold. writeCharacteristics must be present as an empty array, since
        // a missing array gives null, which does not equal 0, whereas a missing initPayloads
        // counts as empty; isNull is true for an absent or null controlTemplate.
        val transports = json.opt("transports").stringSet()
        return json.firstString("protocolKey", "key") == "bracelet_broadcast" &&
            json.firstString("commandKey") == "bracelet_broadcast" &&
            "bleBroadcast" in transports &&
            "bleWrite" !in transports &&
            json.optString("service").isEmpty() &&
            json.optJSONArray("writeCharacteristics")?.length() == 0 &&
            json.optString("writeCharacteristic").isEmpty() &&
            json.isNull("controlTemplate") &&
            (json.optJSONArray("initPayloads")?.length() ?: 0) == 0 &&
            json.optString("handshake").isEmpty()
    }

    /**
     * The id comes from the first non-blank text alias, else from a numeric effectId padded to two
     * digits, e.g. 3 becomes effect-03 and 12 stays effect-12; with neither, the entry is
     * rejected.
     */
    private fun effectEntry(json: JSONObject): RemoteLightEffectCatalogEntry? {
        val rawId = json.firstString("id", "effectKey", "effect_key", "key") ?: ""
        val id = rawId.ifBlank {
            val stableEffectId = json.optIntOrNull("effectId", "effectID")
            if (stableEffectId != null) {
                "effect-${stableEffectId.toString().padStart(2, '0')}"
            } else {
                ""
            }
        }
        if (id.isBlank()) return null
        // Keys may be a list or one delimited string under four aliases; an effect with no keys
        // keeps an empty set and is still accepted.
        val keys = (
            json.opt("protocolKeys")
                ?: json.opt("protocol_keys")
                ?: json.opt("protocolKey")
                ?: json.opt("protocol_key")
            ).stringSet()
        val status = LightProtocolCatalogStatus.from(
            json.firstString("status"),
            enabledFallback = json.optFlexibleBoolean("enabled") ?: true
        )
        val rawKind = json.firstString("kind", "effectKey", "key").orEmpty()
        val modeID = json.optIntOrNull("effectId", "effectID")
        val ltfaNames = listOf("黑场", "常亮", "随机", "快闪", "眨眼", "呼吸", "聚会", "彩虹", "星空")
        // The fixed name list and derived kind apply only when ltfa86 is the sole key and effectId
        // is numeric; an index outside the nine names falls back to the JSON title or name.
        val isLtfa = keys == setOf("ltfa86") && modeID != null
        return RemoteLightEffectCatalogEntry(
            id = id,
            protocolKeys = keys,
            status = status,
            title = (if (isLtfa) ltfaNames.getOrNull(modeID!!) else null)
                ?: json.firstString("title", "name").orEmpty(),
            kind = if (isLtfa) "effect-${modeID!!.toString().padStart(2, '0')}" else rawKind,
            visualKind = json.firstString("visualKind").orEmpty(),
            category = json.firstString("category").orEmpty().ifBlank { "单灯" },
            requiresMulti = json.optFlexibleBoolean("requiresMulti") ?: false
        )
    }

    /**
     * Reads exactly one JSON value; arrays, primitives or malformed text give null, and any
     * throwable is caught.
     */
    private fun rootObject(raw: String): JSONObject? = try {
        JSONTokener(raw).nextValue() as? JSONObject
    } catch (_: Throwable) {
        null
    }

    private fun firstObject(root: JSONObject, vararg names: String): JSONObject? {
        // An alias whose value is not an object is skipped, not treated as a match.
        names.forEach { name -> root.optJSONObject(name)?.let { return it } }
        return null
    }

    private fun JSONArray.toObjectList(): List<JSONObject> = (0 until length()).mapNotNull { index ->
        optJSONObject(index)
    }

    /**
     * Example: the string "a, b;a\n" gives {a, b}; array elements are stringified and trimmed the
     * same way, and any other type, including null, gives an empty set.
     */
    private fun Any?.stringSet(): Set<String> = when (this) {
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index)?.toString()?.trim()?.takeIf(String::isNotBlank) }.toSet()
        is String -> split(',', ';', '\n').map { it.trim() }.filter { it.isNotBlank() }.toSet()
        else -> emptySet()
    }
}
