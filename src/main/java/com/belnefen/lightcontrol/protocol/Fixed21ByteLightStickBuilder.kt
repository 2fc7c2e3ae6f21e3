/*
 * Builds one fixed-layout light-stick packet of at least 21 bytes from a command. Header bytes,
 * colors, music values and checksum settings come from the template's Fixed21Defaults, and each
 * command kind overrides some of them. Command and effect bytes are looked up in the template by
 * name, and percentages are scaled to bytes. Fields go at fixed indices 0 to 19, then a seeded
 * XOR-and-rotate checksum goes at a configurable index. The caller's beat counter is read once per
 * color or effect packet, and brightness or speed commands give null.
 */
package com.belnefen.lightcontrol.protocol

import kotlin.math.round

object Fixed21ByteLightStickBuilder {
    fun build(
        template: RemoteControlTemplate,
        command: LightCommand,
        nextBeatIndex: () -> Int,
    ): ByteArray? {
        // A template length below 21 is raised to 21; bytes past index 19 stay zero unless the
        // checksum index points there.
        val width = template.intDefault("length", 21).coerceAtLeast(21)
        val packet = ByteArray(width)
        val defaults = Fixed21Defaults.from(template)
        val setEffectNibble = template.effect("group_color", "solid", "static") ?: 0x08
        val offEffect = template.effect("all_off", "off") ?: 0x0A
        var commandByte = template.commandValue("set_effect", "set", "effect", "on") ?: 0x01
        var effectNibble = setEffectNibble
        var primary = defaults.primary
        var secondary = defaults.secondary
        var brightness = defaults.brightness
        // 52 is non-negative, so the fallback is unused here: round(0.52 * 255) = 133.
        var fadeTimeByte = scaleByte(52, defaults.speed)
        var music = defaults.music
        var beatByte = defaults.beatIndex
        var flags = defaults.flags

        // SetBrightness and SetSpeed return null before anything is written, so callers must
        // handle a missing packet.
        when (command) {
            is LightCommand.SetColor -> {
                primary = command.color.clamped().toInts()
                secondary = listOf(0, 0, 0)
                brightness = scaleByte(command.brightness, defaults.brightness)
                fadeTimeByte = 0x00
                music = listOf(0, 0, 0, 0)
                // The counter is advanced only on the color and effect paths; TurnOff reuses the
                // template's beat index instead.
                beatByte = nextBeatIndex()
                flags = 0
            }
            is LightCommand.SetEffect -> {
                commandByte = template.commandValue("set_effect", "set", "effect", "on") ?: 0x01
                val effectKey = preferredEffectNames(command.effectKey).toTypedArray()
                // Tries the template's effect names first, then a numeric "effect-N" style id, and
                // last the group-color nibble.
                effectNibble = template.effect(*effectKey)
                    ?: explicitEffectId(command.effectKey)
                    ?: setEffectNibble
                primary = command.color.clamped().toInts()
                brightness = scaleByte(command.brightness, defaults.brightness)
                fadeTimeByte = scaleByte(command.speed, defaults.speed)
                beatByte = nextBeatIndex()
            }
            LightCommand.TurnOff -> {
                commandByte = template.commandValue("off", "all_off", "close") ?: 0x02
                effectNibble = offEffect
                primary = listOf(0, 0, 0)
                secondary = listOf(0, 0, 0)
                brightness = 0
                fadeTimeByte = 0x00
                music = listOf(0, 0, 0, 0)
                // Keeps the off packet's beat byte at 1 or more even when the template's beat
                // index is zero.
                beatByte = maxOf(1, defaults.beatIndex)
                flags = 0
            }
            is LightCommand.SetBrightness,
            is LightCommand.SetSpeed -> return null
        }

        packet[0] = defaults.magic.toByte()
        packet[1] = defaults.version.toByte()
        packet[2] = defaults.activityId.toByte()
        packet[3] = defaults.groupMask.toByte()
        // Each field is clamped to 0..255 before toByte, so out-of-range values saturate instead
        // of wrapping, e.g. 300 becomes 0xFF.
        packet[4] = commandByte.coerceIn(0, 0xFF).toByte()
        packet[5] = effectNibble.coerceIn(0, 0xFF).toByte()
        packet[6] = brightness.coerceIn(0, 0xFF).toByte()
        packet[7] = fadeTimeByte.coerceIn(0, 0xFF).toByte()
        packet[8] = primary.getOrElse(0) { 0 }.coerceIn(0, 0xFF).toByte()
        packet[9] = primary.getOrElse(1) { 0 }.coerceIn(0, 0xFF).toByte()
        packet[10] = primary.getOrElse(2) { 0 }.coerceIn(0, 0xFF).toByte()
        packet[11] = secondary.getOrElse(0) { 0 }.coerceIn(0, 0xFF).toByte()
        packet[12] = secondary.getOrElse(1) { 0 }.coerceIn(0, 0xFF).toByte()
        packet[13] = secondary.getOrElse(2) { 0 }.coerceIn(0, 0xFF).toByte()
        packet[14] = music.getOrElse(0) { 0 }.coerceIn(0, 0xFF).toByte()
        packet[15] = music.getOrElse(1) { 0 }.coerceIn(0, 0xFF).toByte()
        packet[16] = music.getOrElse(2) { 0 }.coerceIn(0, 0xFF).toByte()
        packet[17] = music.getOrElse(3) { 0 }.coerceIn(0, 0xFF).toByte()
        packet[18] = beatByte.coerceIn(0, 0xFF).toByte()
        packet[19] = flags.coerceIn(0, 0xFF).toByte()
        // The checksum is computed before this slot is written, so its range sees the slot's old
        // value, which is zero at index 20 and above.
        packet[defaults.checksumOutputIndex.coerceIn(0, packet.lastIndex)] =
            calculateFixed21Checksum(packet, defaults).toByte()
        return packet
    }

    // XOR each byte of the range into the seed, rotating the 8-bit result left after every step.
    private fun calculateFixed21Checksum(packet: ByteArray, defaults: Fixed21Defaults): Int {
        var checksum = defaults.checksumSeed.coerceIn(0, 0xFF)
        val start = defaults.checksumStart.coerceAtLeast(0)
        // If the start lies past the packet's end, the end drops below it, the loop is skipped and
        // the seed alone is returned.
        val end = defaults.checksumEnd.coerceAtLeast(start).coerceAtMost(packet.lastIndex)
        for (index in start..end) {
            // and(0xFF) turns the signed byte into 0..255 so negative bytes don't set the upper
            // bits.
            checksum = checksum xor packet[index].toInt().and(0xFF)
            checksum = rotateLeft(checksum, defaults.checksumRotateLeftBits)
        }
        return checksum.and(0xFF)
    }

    private fun rotateLeft(value: Int, bits: Int): Int {
        // mod keeps the shift in 0..7, so -1 rotates by 7, which is one bit right.
        val shift = bits.mod(8)
        if (shift == 0) return value.and(0xFF)
        return ((value shl shift) or (value ushr (8 - shift))).and(0xFF)
    }

    private fun scaleByte(value: Int, fallback: Int): Int {
        if (value < 0) return fallback.coerceIn(0, 0xFF)
        // Percentages outside 0..100 are clamped, e.g. 40 gives 102; only negative values fall
        // back to the template default.
        return round(value.coerceIn(0, 100) / 100.0 * 0xFF).toInt().coerceIn(0, 0xFF)
    }

    /**
     * Matches on the trimmed, lowercased key, where escaped aliases share lists with English
     * names; unmatched keys are returned unchanged for a direct template lookup.
     */
    private fun preferredEffectNames(effectKey: String): List<String> = when (effectKey.trim().lowercase()) {
        "\u547c\u5438", "breath" -> listOf("heartbeat_breath", "breath", "heartbeat")
        "\u6e10\u53d8", "gradient" -> listOf("rainbow_flow", "gradient", "flow")
        "\u6ce2\u6d6a", "wave" -> listOf("wave", "water_wave")
        "\u706b\u7130", "flame" -> listOf("flame", "fire")
        "\u6d41\u661f", "meteor" -> listOf("bidirectional_meteor", "meteor")
        "\u661f\u6cb3", "galaxy" -> listOf("starlight_twinkle", "galaxy", "twinkle")
        "\u95ea\u70c1", "strobe", "flash", "\u9891\u95ea", "blink" -> listOf("sparkle", "flash", "strobe")
        "music-random" -> listOf("music_pulse", "pulse", "music")
        "\u4f4e\u9891", "music" -> listOf("music_pulse", "pulse", "music")
        "\u8109\u51b2", "pulse" -> listOf("music_pulse", "pulse", "music")
        "\u706f\u6d77" -> listOf("starlight_twinkle", "galaxy", "twinkle")
        else -> listOf(effectKey)
    }

    private fun explicitEffectId(effectKey: String): Int? {
        val normalized = effectKey.trim().lowercase()
        // "effect-" must be tested before "effect", or "effect-5" would leave "-5", parse as -5
        // and clamp to 0.
        val prefix = listOf("effect-", "effect_", "effect")
            .firstOrNull { normalized.startsWith(it) }
            ?: return null
        return normalized.removePrefix(prefix).toIntOrNull()?.coerceIn(0, 0xFF)
    }

    /**
     * The red, green, blue order matches packet bytes 8, 9 and 10.
     */
    private fun LightRgbColor.toInts(): List<Int> = listOf(red, green, blue)
}
