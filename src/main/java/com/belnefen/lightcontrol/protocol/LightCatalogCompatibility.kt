/*
 * Decides whether a light protocol profile is supported and whether a minimum app version is met.
 * supports checks the profile's control template type when one exists, otherwise its command key;
 * versionAllowed compares dot-separated numeric versions segment by segment.
 */
package com.belnefen.lightcontrol.protocol

import java.util.Locale

object LightCatalogCompatibility {
    val templates: Set<String> = setOf(
        "fixed_21_byte_v1",
        "sequence_crc32_v1",
        "binmusic_md_fixed8_rgb_v1",
        "iag_emb_app_checksum_v1",
        "ltfa86_frame_crc32_v1",
        "ledble_fixed9_v1",
        "lay_fixed20_rgb_v1",
        "zyx_light_stick_fixed20_v1",
        "lumaband_xor_v1",
        "zengge_a3_frame_v1",
    )

    fun supports(profile: LightProtocolProfile): Boolean {
        val templateType = profile.controlTemplate?.type
        // A template type outside the set returns false even when commandKey is listed below;
        // Locale.ROOT keeps lowercasing independent of the device locale.
        if (templateType != null) return templateType.trim().lowercase(Locale.ROOT) in templates
        return profile.commandKey in setOf(
            "lumaband",
            "iag_emb",
            "ledble",
            "lay",
            "ltfa86",
            "zengge",
            "binmusic_md",
            "believe",
            "belnefen_ydp",
        )
    }

    fun versionAllowed(minimum: String?, current: String = "1.3.17-parity"): Boolean {
        if (minimum.isNullOrBlank()) return true
        val requiredParts = versionParts(minimum)
        val currentParts = versionParts(current)
        // Any non-numeric version segment makes the comparison fail
        if (requiredParts.any { it == null } || currentParts.any { it == null }) return false
        val max = if (requiredParts.size > currentParts.size) requiredParts.size else currentParts.size
        // Missing segments count as zero and text after a hyphen is dropped, so minimum "1.3"
        // against "1.3.17-parity" compares 1,3,0 with 1,3,17 and passes at the third segment,
        // while "1.4" fails at the second.
        for (index in 0 until max) {
            val currentValue = currentParts.getOrNull(index) ?: 0
            val requiredValue = requiredParts.getOrNull(index) ?: 0
            if (currentValue != requiredValue) return currentValue > requiredValue
        }
        return true
    }

    private fun versionParts(value: String): List<Int?> {
        return value.substringBefore('-').split('.').map { it.toIntOrNull() }
    }
}
