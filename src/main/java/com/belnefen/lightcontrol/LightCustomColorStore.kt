/*
 * Keeps the user's custom color list in SharedPreferences as a JSON array of id, name and hex, and
 * mirrors it as a pipe-joined hex string under a legacy key. Loading prefers the JSON and falls
 * back to the legacy string when the JSON is blank. Both load paths normalize hex values, fill in
 * fallback names and drop duplicates. They then strip auto-named legacy greens, rewriting storage
 * through the save path when any are removed.
 */
package com.belnefen.lightcontrol

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

private const val LIGHT_CUSTOM_COLOR_ITEMS_KEY = "items"
private const val LIGHT_CUSTOM_COLOR_LEGACY_COLORS_KEY = "colors"
private val LEGACY_QA_GREEN_CUSTOM_COLORS = setOf("#23C65B", "#5DF542")

fun loadLightCustomColorItems(prefs: SharedPreferences): List<LightCustomColorItem> {
    val raw = prefs.getString(LIGHT_CUSTOM_COLOR_ITEMS_KEY, "").orEmpty()
    if (raw.isNotBlank()) {
        // Any JSON parse failure yields an empty list; it does not fall back to the legacy key.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                    for (index in 0 until array.length()) {
                        val item = array.optJSONObject(index) ?: continue
                        val hex = normalizeLightCustomColorValue(item.optString("hex"))
                        // Only the seven-character form survives, so "#FFF" (four characters) is
                        // skipped.
                        if (hex.length != 7) continue
                        add(
                            LightCustomColorItem(
                                id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                                name = sanitizeLightCustomColorName(item.optString("name"), size + 1),
                                hex = hex,
                            )
                        )
                    }
                }
                .let(::dedupeLightCustomColors)
                .let { migrateLegacyQaGreenCustomColors(it, prefs) }
        }.getOrDefault(emptyList())
    }

    // Ids are derived from the hex here, so repeated migrations of the same string give the same
    // ids.
    val legacyRaw = prefs.getString(LIGHT_CUSTOM_COLOR_LEGACY_COLORS_KEY, "") ?: return emptyList()
    return migrateLegacyQaGreenCustomColors(
        legacyRaw
        .split("|")
        .mapIndexedNotNull { index, value ->
            val hex = normalizeLightCustomColorValue(value)
            if (hex.length != 7) return@mapIndexedNotNull null
            LightCustomColorItem(
                id = "migrated-$hex",
                name = sanitizeLightCustomColorName("", index + 1),
                hex = hex,
            )
        }
        .let(::dedupeLightCustomColors),
        prefs,
    )
}

fun saveLightCustomColorItems(prefs: SharedPreferences, items: List<LightCustomColorItem>) {
    val normalized = items
        .mapIndexedNotNull { index, item ->
            val hex = normalizeLightCustomColorValue(item.hex)
            if (hex.length != 7) return@mapIndexedNotNull null
            LightCustomColorItem(
                id = item.id.ifBlank { UUID.randomUUID().toString() },
                name = sanitizeLightCustomColorName(item.name, index + 1),
                hex = hex,
            )
        }
        .let(::dedupeLightCustomColors)

    val itemsArray = JSONArray()
    normalized.forEach { item ->
        itemsArray.put(
            JSONObject()
                .put("id", item.id)
                .put("name", item.name)
                .put("hex", item.hex)
        )
    }

    // Both keys are written, so the legacy string always matches the JSON list.
    prefs.edit()
        .putString(LIGHT_CUSTOM_COLOR_ITEMS_KEY, itemsArray.toString())
        .putString(LIGHT_CUSTOM_COLOR_LEGACY_COLORS_KEY, normalized.joinToString("|") { it.hex })
        .apply()
}

fun sanitizeLightCustomColorName(value: String, fallbackIndex: Int): String {
    // A fallbackIndex of 0 or less still gives number 1, and any name is cut to eight characters.
    val fallback = "颜色 ${fallbackIndex.coerceAtLeast(1)}"
    return value.trim().ifBlank { fallback }.take(8)
}

fun normalizeLightCustomColorValue(color: String): String {
    val raw = color.trim()
    val normalized = if (raw.startsWith("#")) raw else "#$raw"
    // "abc123" becomes "#ABC123", while "fff" becomes "#fff", which every caller then rejects on
    // length.
    return if (normalized.length == 7) normalized.uppercase() else normalized
}

private fun dedupeLightCustomColors(items: List<LightCustomColorItem>): List<LightCustomColorItem> {
    val seen = LinkedHashSet<String>()
    // Keeps the first item for each hex, comparing case-insensitively and preserving order.
    return items.filter { seen.add(it.hex.uppercase()) }
}

// Drops auto-named entries holding the legacy green colors and persists the result if anything changed.
private fun migrateLegacyQaGreenCustomColors(
    items: List<LightCustomColorItem>,
    prefs: SharedPreferences,
): List<LightCustomColorItem> {
    // Matching needs the auto-name prefix, so a user-named entry with the same green is kept.
    val migrated = items.filterNot { item ->
        item.name.startsWith("颜色") && item.hex.uppercase() in LEGACY_QA_GREEN_CUSTOM_COLORS
    }
    // Writing only on change avoids a save on every load.
    if (migrated.size != items.size) {
        saveLightCustomColorItems(prefs, migrated)
    }
    return migrated
}
