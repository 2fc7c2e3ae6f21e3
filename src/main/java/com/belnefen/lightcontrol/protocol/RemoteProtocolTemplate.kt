/*
 * Provides lenient JSON readers that try several alias keys in turn, plus lookups on a parsed
 * RemoteControlTemplate. Command and effect names are normalized the same way when toIntMap stores
 * them and when they are looked up, so spelling variants match.
 */
package com.belnefen.lightcontrol.protocol

import org.json.JSONArray
import org.json.JSONObject

// Returns the value of the first key holding a non-blank string
internal fun JSONObject.firstString(vararg keys: String): String? = keys.firstNotNullOfOrNull { key -> optString(key).takeIf { it.isNotBlank() } }

internal fun JSONObject.optJSONObjectAny(vararg keys: String): JSONObject? = keys.firstNotNullOfOrNull { key -> optJSONObject(key) }

internal fun JSONObject.optJSONArrayAny(vararg keys: String): JSONArray? = keys.firstNotNullOfOrNull { key -> optJSONArray(key) }

/**
 * Blank elements are dropped, and an absent array gives an empty list.
 */
internal fun JSONObject.optStringArray(vararg keys: String): List<String> {
    val array = optJSONArrayAny(*keys) ?: return emptyList()
    return (0 until array.length()).mapNotNull { index -> array.optString(index).takeIf { it.isNotBlank() } }
}

/**
 * The first key present ends the search whatever its value holds, and optInt turns a non-numeric
 * value into 0.
 */
internal fun JSONObject.optIntOrNull(vararg keys: String): Int? = keys.firstNotNullOfOrNull { key ->
    if (!has(key)) return@firstNotNullOfOrNull null
    optInt(key)
}

internal fun JSONObject.toStringMap(): Map<String, String> = buildMap {
    keys().asSequence().forEach { key ->
        put(key, opt(key)?.toString().orEmpty())
    }
}

/**
 * Values that cannot be read as integers are dropped, and keys that normalize to the same token
 * keep the last pair seen.
 */
internal fun JSONObject.toIntMap(): Map<String, Int> = keys().asSequence().mapNotNull { key ->
    optIntFlexibleOrNull(key)?.let { normalizedToken(key) to it }
}.toMap()

internal fun JSONObject.optIntFlexible(key: String, fallback: Int): Int = optIntFlexibleOrNull(key) ?: fallback

// Accepts numbers as well as decimal or hexadecimal (optionally 0x-prefixed) strings
private fun JSONObject.optIntFlexibleOrNull(key: String): Int? {
    // Decimal is tried first, so "10" is ten while "1A" or "0x1A" is 26; numbers are truncated by
    // toInt.
    val value = opt(key) ?: return null
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().let { raw -> raw.toIntOrNull() ?: raw.removePrefix("0x").removePrefix("0X").toIntOrNull(16) }
        else -> null
    }
}

internal fun RemoteControlTemplate.intDefault(key: String, fallback: Int): Int = defaults[key]?.trim()?.let { raw ->
    raw.toIntOrNull() ?: raw.removePrefix("0x").removePrefix("0X").toIntOrNull(16)
} ?: fallback

/**
 * A bracketed value is read as a JSON array and falls back entirely if it fails to parse.
 * Otherwise decimals separated by commas, semicolons or spaces are kept, so "1, 2;x" gives [1, 2],
 * and a value with nothing valid gives the fallback.
 */
internal fun RemoteControlTemplate.intListDefault(key: String, fallback: List<Int>): List<Int> {
    val raw = defaults[key]?.trim().orEmpty()
    if (raw.isBlank()) return fallback
    if (raw.startsWith("[") && raw.endsWith("]")) {
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { index -> array.optInt(index) }
        }.getOrDefault(fallback)
    }
    return raw.split(',', ';', ' ').mapNotNull { it.trim().takeIf(String::isNotEmpty)?.toIntOrNull() }.ifEmpty { fallback }
}

internal fun RemoteControlTemplate.commandValue(vararg names: String): Int? = names.firstNotNullOfOrNull { name -> commands[normalizedToken(name)] }

internal fun RemoteControlTemplate.effect(vararg names: String): Int? = names.firstNotNullOfOrNull { name -> effects[normalizedToken(name)] }

/**
 * For example, " Power_On " and "power-on" both become "poweron".
 */
private fun normalizedToken(value: String): String = value.trim().lowercase()
    .replace("-", "")
    .replace("_", "")
    .replace(" ", "")
