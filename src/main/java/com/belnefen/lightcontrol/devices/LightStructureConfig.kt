/*
 * Describes one device's user-set light structure and renders it as display labels or as a JSON
 * payload.
 */
package com.belnefen.lightcontrol.devices

import java.time.Instant
import org.json.JSONObject

internal data class LightStructureConfig(
    val address: String,
    val deviceName: String,
    val mode: String,
    val ledCount: Int,
    val layout: String,
    val updatedAt: String = Instant.now().toString(),
) {
    val title: String
        get() = if (mode == "multi") "多灯" else "单灯"

    val layoutTitle: String
        get() = when (layout) {
            "linear" -> "直线"
            "ring" -> "环形"
            else -> "自由 DIY"
        }

    /**
     * Nests the structure under lightStructure and sends layout as JSON null unless mode is multi,
     * so single with ring gives null.
     */
    fun payload(serial: String): JSONObject = JSONObject()
        .put("serialNumber", serial)
        .put("deviceName", deviceName)
        .put("lightStructure", JSONObject()
            .put("mode", mode)
            .put("ledCount", ledCount)
            .put("layout", if (mode == "multi") layout else JSONObject.NULL)
            .put("source", "userManual")
            .put("updatedAt", updatedAt))
}
