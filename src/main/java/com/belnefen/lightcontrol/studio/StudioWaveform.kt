/*
 * Wraps an optional JSON array of numbers, treating a null array as empty and parsing each value
 * only when it is read.
 */
package com.belnefen.lightcontrol.studio

import org.json.JSONArray

/** 归一化波形,按需从 JSON 解析单点。 */
internal class StudioWaveform(private val values: JSONArray?) {
    val size: Int get() = values?.length() ?: 0
    val isNotEmpty: Boolean get() = size > 0
    fun getOrNull(index: Int): Double? =
        if (index in 0 until size) values!!.getDouble(index) else null
}
