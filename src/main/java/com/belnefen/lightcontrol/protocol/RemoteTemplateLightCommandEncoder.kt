/*
 * Encodes light commands using the remote control template carried by a profile. Templates of type
 * fixed_21_byte_v1 are built here, with a sequence byte kept in an instance map keyed by profile
 * key and device name, so the sequence continues across calls on the same encoder. Other
 * recognized template types are mapped to a built-in key and passed to the wrapped encoder. A
 * missing or unrecognized template returns Unsupported.
 */
package com.belnefen.lightcontrol.protocol

class RemoteTemplateLightCommandEncoder(
    private val builtInEncoder: LightCommandEncoder,
) : LightCommandEncoder {
    private val fixed21Sequences = mutableMapOf<String, Int>()

    override fun encode(
        profile: LightProtocolProfile,
        deviceName: String?,
        command: LightCommand,
    ): LightCommandEncodeResult {
        val template = profile.controlTemplate
            ?: return LightCommandEncodeResult.Unsupported("Profile has no remote controlTemplate.")

        // This check runs before the key mapping because this type has no built-in key.
        if (template.type.trim().equals("fixed_21_byte_v1", ignoreCase = true)) {
            return encodeFixed21Byte(profile, deviceName, command, template)
        }

        val commandKey = commandKeyForTemplate(template.type)
            ?: return LightCommandEncodeResult.Unsupported(
                "Remote template ${template.type} is not supported on Android yet.",
            )

        // Only the key changes, so "lay_fixed20_rgb_v1" and "zyx_light_stick_fixed20_v1" both
        // reach the wrapped encoder as "lay".
        val routedProfile = profile.copy(key = commandKey)
        return builtInEncoder.encode(routedProfile, deviceName, command)
    }

    private fun commandKeyForTemplate(type: String): String? {
        // Trimming and lowercasing make " LEDBLE_Fixed9_v1 " map to "ledble".
        return when (type.trim().lowercase()) {
            "ltfa86_frame_crc32_v1" -> "ltfa86"
            "binmusic_md_fixed8_rgb_v1" -> "binmusic_md"
            "lay_fixed20_rgb_v1",
            "zyx_light_stick_fixed20_v1" -> "lay"
            "lumaband_xor_v1" -> "lumaband"
            "ledble_fixed9_v1" -> "ledble"
            "iag_emb_app_checksum_v1" -> "iag_emb"
            else -> null
        }
    }

    private fun encodeFixed21Byte(
        profile: LightProtocolProfile,
        deviceName: String?,
        command: LightCommand,
        template: RemoteControlTemplate,
    ): LightCommandEncodeResult {
        // Rolling per-profile/per-device sequence byte, seeded from the template's beatIndex.
        val packet = Fixed21ByteLightStickBuilder.build(template, command) {
            // A null device name becomes empty, so it shares a key with an empty name.
            val key = listOf(profile.key, deviceName.orEmpty()).joinToString("|")
            // On a first call, beatIndex 300 is clamped to 255 and returned, and 0 is stored
            // because the increment wraps at 0xff.
            val value = fixed21Sequences[key] ?: template.intDefault("beatIndex", 0).coerceIn(0, 255)
            fixed21Sequences[key] = (value + 1) and 0xff
            value
        } ?: return LightCommandEncodeResult.Unsupported(
            "fixed_21_byte_v1 supports color/effect/off packets only until real hardware validation.",
        )

        return LightCommandEncodeResult.Success(
            EncodedLightCommand(listOf(packet), profile.writeType),
        )
    }
}
