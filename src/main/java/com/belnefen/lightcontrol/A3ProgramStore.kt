/*
 * Keeps A3 step programs as versioned JSON in private SharedPreferences, with one entry per
 * address plus a legacy entry. load checks the type, version 1 and a count of 1 to 32 steps,
 * rebuilds each step and runs the list through A3DevicePayload.program. Any failure or missing
 * entry gives one default step. save applies the same payload check, writes colours via a3Hex and
 * commits synchronously.
 */
package com.belnefen.lightcontrol

import android.content.Context
import com.belnefen.lightcontrol.protocol.A3DevicePayload
import com.belnefen.lightcontrol.protocol.A3Step
import com.belnefen.lightcontrol.protocol.LightRgbColor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone-side draft of A3 device effect programs, stored per device address.
 * Each program must pass the A3 payload builder before being accepted.
 */
internal object A3ProgramStore {
    private val fileName = "a3_device_effects_v1"
    private val legacyKey = "draft"

    /**
     * Address AA:BB gives the entry "draft:AA:BB", while the legacy entry is plain "draft".
     */
    private fun key(address: String) = "draft:$address"
    /**
     * Checks only that the legacy entry exists, not that it parses.
     */
    fun hasLegacy(context: Context): Boolean = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        .contains(legacyKey)

    fun load(
        context: Context,
        address: String,
        legacy: Boolean = false
    ): List<A3Step> = runCatching {
        // With legacy set, address is ignored and the shared legacy entry is read.
        val raw = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            .getString(if (legacy) legacyKey else key(address), null)
            ?: return listOf(A3Step())
        val root = JSONObject(raw)
        require(root.getString("type") == "a3-device-effect" && root.getInt("version") == 1)
        val array = root.getJSONArray("steps")
        // A count outside 1..32 throws, and the getOrElse below returns the default step.
        require(array.length() in 1..32)
        val steps = (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            A3Step(
                pattern = item.getInt("pattern"),
                speed = item.getInt("speed"),
                foreground = requireNotNull(parseA3Color(item.getString("foreground"))),
                background = requireNotNull(parseA3Color(item.getString("background"))),
                reversed = item.getBoolean("reversed"),
                segmented = item.getBoolean("segmented")
            )
        }
        // The return value is unused; a throw here also ends in the default step.
        A3DevicePayload.program(steps)
        steps
    }.getOrElse { listOf(A3Step()) }
    /** Commits synchronously; fails unless Android reports the write succeeded. */
    fun save(
        context: Context,
        address: String,
        steps: List<A3Step>
    ) {
        // Checked before the JSON is built, so a throw here writes nothing.
        A3DevicePayload.program(steps)
        val root = JSONObject().put("type", "a3-device-effect").put("version", 1)
            .put("steps", JSONArray(steps.map { step ->
                JSONObject().put("pattern", step.pattern).put("speed", step.speed)
                    .put("foreground", a3Hex(step.foreground)).put("background", a3Hex(step.background))
                    .put("reversed", step.reversed).put("segmented", step.segmented)
            }))

        // commit() returns false when the write fails, and check then throws
        // IllegalStateException.
        check(
            context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
                .edit().putString(key(address), root.toString()).commit()
        )
    }
}

/** A step colour as the store writes it: "#RRGGBB". */
internal fun a3Hex(color: LightRgbColor): String =
    color.clamped().let { "#%02X%02X%02X".format(it.red, it.green, it.blue) }

/** Reads "#RRGGBB" (the # optional, any case); anything else gives null. */
internal fun parseA3Color(text: String): LightRgbColor? {
    val hex = text.trim().removePrefix("#")
    if (!hex.matches(Regex("[0-9a-fA-F]{6}"))) return null
    val value = hex.toInt(16)
    // For 0x12AB34 this gives red 0x12, green 0xAB and blue 0x34.
    return LightRgbColor(value shr 16 and 0xff, value shr 8 and 0xff, value and 0xff)
}
