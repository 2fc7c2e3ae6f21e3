/*
 * Holds a level curve sampled every hopMs, answers the level at a given millisecond by
 * interpolating between samples, and converts to and from JSON. read rejects out-of-range fields
 * through checkProgram.
 */
package com.belnefen.lightcontrol.studio

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min
import kotlin.math.sqrt

data class StudioCurve(
    val hopMs: Int,
    val offsetMs: Int,
    val validUntilMs: Int,
    val values: List<Double>,
    val mapping: String,
    val algorithm: String? = null
) {
    fun level(ms: Int): Double {
        val source = ms.toLong() + offsetMs
        // Returns 0 before the shifted start, at or after validUntilMs (compared with the
        // unshifted ms), or when there are no samples.
        if (source < 0 || ms >= validUntilMs || values.isEmpty()) return 0.0
        val index = (source / hopMs).toInt()
        if (index !in values.indices) return 0.0
        // Example: hopMs 10, offsetMs 5, ms 12 gives source 17, index 1 and fraction 0.7, so value
        // = values[1]*0.3 + values[2]*0.7. At the last index, min keeps the neighbour in range.
        val fraction = (source % hopMs).toDouble() / hopMs.toDouble()
        val value = values[index] * (1.0 - fraction) +
            values[min(index + 1, values.lastIndex)] * fraction
        // legacyRoot sets values under 0.025 to 0 and takes the square root of the rest, so 0.25
        // becomes 0.5. linear only clamps to 0..1.
        return when (mapping) {
            "legacyRoot" -> if (value < 0.025) 0.0 else sqrt(value)
            else -> value.coerceIn(0.0, 1.0)
        }
    }

    /**
     * A null algorithm makes org.json remove the key, so it is absent from the output.
     */
    fun json(): JSONObject = JSONObject()
        .put("hopMs", hopMs)
        .put("offsetMs", offsetMs)
        .put("validUntilMs", validUntilMs)
        .put("values", JSONArray(values))
        .put("mapping", mapping)
        .put("algorithm", algorithm)

    companion object {
        fun read(j: JSONObject): StudioCurve {
            val hop = integer(j, "hopMs")
            val offset = integer(j, "offsetMs")
            val until = integer(j, "validUntilMs")
            checkProgram(hop in 1..1000 && offset in -3_600_000..3_600_000 && until in -3_600_000..3_600_000)
            val v = j.getJSONArray("values")
            checkProgram(v.length() <= 180001)
            val values = (0 until v.length()).map { index ->
                v.opt(index) as? Number ?: invalidProgram()
            }.map(Number::toDouble)
            // Each sample must be finite and within 0..1 before the curve is built.
            checkProgram(values.all { it.isFinite() && it in 0.0..1.0 })
            val mapping = string(j, "mapping")
            checkProgram(mapping in listOf("linear", "legacyRoot"))
            return StudioCurve(hop, offset, until, values, mapping, optionalString(j, "algorithm"))
        }
    }
}
