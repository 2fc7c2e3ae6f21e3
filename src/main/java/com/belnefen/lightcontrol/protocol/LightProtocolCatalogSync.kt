/*
 * Reads a JSON flag stored under any of several keys as a boolean, number or word, returning null
 * if none converts.
 */
package com.belnefen.lightcontrol.protocol

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.optFlexibleBoolean(vararg keys: String): Boolean? =
    keys.asSequence()
        .firstNotNullOfOrNull { key ->
            if (!has(key)) return@firstNotNullOfOrNull null
            // An unrecognized value moves on to the next key; numbers truncate, so 0.5 reads as
            // false.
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
