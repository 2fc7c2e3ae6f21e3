package com.belnefen.lightcontrol.studio

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal const val HOUR_MS = 3600000

internal fun invalidProgram(): Nothing =
    throw IllegalArgumentException("节目文件不完整、版本不支持，或包含无效片段。")

internal fun checkProgram(value: Boolean) {
    if (!value) invalidProgram()
}

/**
 * Accepts only finite whole numbers inside Int range, so 7.0 passes while 2.5, NaN or 3e9 make the
 * file invalid.
 */
internal fun JSONObject.integer(key: String): Int {
    val number = opt(key) as? Number ?: invalidProgram()
    val value = number.toDouble()
    checkProgram(value.isFinite() && value in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() &&
        value == Math.floor(value))
    return value.toInt()
}

internal fun JSONObject.decimal(key: String): Double =
    (opt(key) as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: invalidProgram()

internal fun JSONObject.string(key: String): String =
    opt(key) as? String ?: invalidProgram()

/**
 * A missing key or JSON null gives null; any other value must still pass the strict check.
 */
internal fun JSONObject.optionalInt(key: String): Int? = if (isNull(key)) null else integer(key)

internal fun JSONObject.optionalDouble(key: String): Double? =
    if (isNull(key)) null else decimal(key)

internal fun JSONObject.optionalString(key: String): String? =
    if (isNull(key)) null else string(key)

/**
 * Deep copy: nested objects and arrays are rebuilt, while strings, numbers and JSONObject.NULL are
 * shared.
 */
private fun copyJsonValue(value: Any?): Any? = when (value) {
    is JSONObject -> value.cloneJson()
    is JSONArray -> JSONArray().also { copy ->
        repeat(value.length()) { copy.put(copyJsonValue(value.opt(it))) }
    }
    else -> value
}

internal fun JSONObject.cloneJson(): JSONObject =
    JSONObject().also { copy -> keys().forEach { key -> copy.put(key, copyJsonValue(opt(key))) } }

internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map(::getJSONObject)

internal fun List<JSONObject>.jsonArray() = JSONArray().also { values -> forEach(values::put) }

/**
 * Only the canonical form passes, since the parsed UUID must print back as the same text, ignoring
 * case.
 */
internal fun validUuid(value: String): Boolean =
    runCatching { UUID.fromString(value).toString().equals(value, ignoreCase = true) }.getOrDefault(false)
