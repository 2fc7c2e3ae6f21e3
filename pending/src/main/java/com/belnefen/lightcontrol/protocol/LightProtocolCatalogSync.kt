package com.belnefen.lightcontrol.protocol

import org.json.JSONArray
import org.json.JSONObject

private fun JSONObject.firstString(vararg keys: String): String? =
    keys.asSequence()
        .map { optString(it, "").trim() }
        .firstOrNull { it.isNotBlank() }

private fun JSONObject.optJSONArrayAny(vararg keys: String): JSONArray? =
    keys.asSequence()
        .firstNotNullOfOrNull { key ->
            optJSONArray(key)
        }

private fun JSONObject.optFlexibleBoolean(vararg keys: String): Boolean? =
    keys.asSequence()
        .firstNotNullOfOrNull { key ->
            if (!has(key)) return@firstNotNullOfOrNull null
            when (val value = opt(key)) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> when (value.trim().lowercase()) {
                    "1", "true", "yes", "y", "enabled" -> true
                    "0", "false", "no", "n", "disabled" -> false
                    else -> null
                }
                else -> null
            }
        }

private fun JSONObject.optIntOrNull(vararg keys: String): Int? =
    keys.asSequence()
        .firstNotNullOfOrNull { key ->
            if (!has(key)) return@firstNotNullOfOrNull null
            // optInt returns 0 for a present but non-numeric or null value, so later keys are
            // tried only when earlier ones are absent.
            runCatching { optInt(key) }.getOrNull()
        }
