/*
 * Parses a device's firmware-update status JSON into a normalized snapshot and derives whether a
 * new install or a resume may start. read lowercases state and phase, uppercases target and stores
 * the JSON key "recoverable" as verified, so the getters compare against fixed spellings.
 */
package com.belnefen.lightcontrol.ydp

import org.json.JSONObject

data class YdpFirmwarePolicy(
    val state: String,
    val verified: Boolean,
    val recoverySafe: Boolean,
    val phase: String,
    val target: String,
    val version: Long?,
    val error: String?,
    val powerRestored: Boolean?,
) {
    val permitsInstall: Boolean get() = state in listOf("idle", "complete") && error == null
    /**
     * Two routes: a ready, verified device reporting a version for one of three targets, or a
     * plain CIU32D655 in the error phase that reports recovery_safe and one of the listed error
     * codes.
     */
    val permitsResume: Boolean
        get() = (state == "ready" && error == null && verified && version != null &&
            target in listOf("CIU32D655", "CIU32D655-SECURE", "ESP32-C3")) ||
            (state == "error" && phase == "error" && target == "CIU32D655" && verified && recoverySafe &&
            version != null && error in listOf(
                "bootloader_timeout",
                "boot_begin_failed",
                "flash_error",
                "verify_error",
                "version_verify_failed",
                "recovery_required",
            ))

    companion object {
        fun read(o: JSONObject): YdpFirmwarePolicy {
            val state = o.optString("state", "unknown").lowercase()
            // Only whole numbers from 1 to 4294967295 survive; 3.5, 0 or a string give null.
            val version = (o.opt("version") as? Number)
                ?.toDouble()
                ?.takeIf { it.isFinite() && it % 1.0 == 0.0 && it > 0.0 && it <= 4_294_967_295.0 }
                ?.toLong()
            // Missing, JSON null or blank string gives null; a non-string value such as a number
            // gives "invalid_error_field", which blocks both install and resume.
            val error = if (!o.has("error") || o.isNull("error")) null else
                (o.opt("error") as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: if (o.opt("error") is String) null else "invalid_error_field"
            return YdpFirmwarePolicy(
                state = state,
                verified = o.opt("recoverable") == true,
                recoverySafe = o.opt("recovery_safe") == true,
                phase = o.optString("phase").lowercase(),
                target = o.optString("target").uppercase(),
                version = version,
                error = error,
                powerRestored = if (state == "complete") o.opt("power_restored") as? Boolean else null,
            )
        }
    }
}
