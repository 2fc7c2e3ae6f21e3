/*
 * Persists light structures as JSON in private shared preferences, keyed by device address. save
 * writes synchronously with a pending flag and owner; acknowledge later clears the flag only when
 * the stored entry still has that save's updatedAt and owner.
 */
package com.belnefen.lightcontrol.devices

import android.content.Context
import org.json.JSONObject

internal class LightStructureStore(
    context: Context,
) {
    private val preferences = context.getSharedPreferences("belnefen_light_structures", Context.MODE_PRIVATE)

    /**
     * Returns null when no entry exists or any field is missing or mistyped; the pending fields
     * are not read.
     */
    fun read(address: String): LightStructureConfig? = runCatching {
        val raw = preferences.getString(address, null) ?: return null
        val value = JSONObject(raw)
        LightStructureConfig(
            address = address,
            deviceName = value.getString("name"),
            mode = value.getString("mode"),
            ledCount = value.getInt("ledCount"),
            layout = value.getString("layout"),
            updatedAt = value.getString("updatedAt"),
        )
    }.getOrNull()

    fun save(config: LightStructureConfig, owner: String) {
        // Throws IllegalArgumentException on a blank address, an unknown mode or layout, or a
        // ledCount outside 1..300, such as 0 or 301.
        require(config.address.isNotBlank() && config.mode in listOf("single", "multi") &&
                config.ledCount in 1..300 && config.layout in listOf("linear", "ring", "custom"))
        val value = JSONObject()
            .put("name", config.deviceName)
            .put("mode", config.mode)
            .put("ledCount", config.ledCount)
            .put("layout", config.layout)
            .put("updatedAt", config.updatedAt)
            .put("pendingOwner", owner)
            .put("pending", true)
        // commit blocks until written and returns false on failure, which check turns into an
        // IllegalStateException with this message.
        check(preferences.edit().putString(config.address, value.toString()).commit()) {
            "结构尚未保存，请重试"
        }
    }

    // Clears the pending flag only if the stored entry still matches this save and owner.
    fun acknowledge(config: LightStructureConfig, owner: String) {
        val value = runCatching {
            val raw = preferences.getString(config.address, null) ?: return
            JSONObject(raw)
        }.getOrNull() ?: return
        if (value.optString("updatedAt") == config.updatedAt &&
            value.optString("pendingOwner") == owner) {
            preferences.edit().putString(config.address, value.put("pending", false).toString()).apply()
        }
    }
}
