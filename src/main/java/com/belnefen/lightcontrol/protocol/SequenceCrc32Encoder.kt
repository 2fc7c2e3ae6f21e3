/*
 * Turns light commands into byte frames for a device. encode picks a payload template by command
 * kind, scales the colour by brightness and expands the template token by token into bytes. It
 * then passes the bytes to frame, which reads and advances a per-device sequence number that is
 * shared across calls. packet adds that number and a CRC32. repeatInterval separately decides
 * whether, and how often, an effect command is resent.
 */
package com.belnefen.lightcontrol.protocol

import java.util.zip.CRC32
import kotlin.math.roundToInt
import kotlin.random.Random

class SequenceCrc32Encoder {
    /**
     * Next sequence number for each "profile key:device key" pair; it is only read and written
     * inside frame, which is reached through the synchronized encode.
     */
    private val sequences = mutableMapOf<String, UInt>()

    @Synchronized
    fun encode(profile: LightProtocolProfile, deviceKey: String, command: LightCommand): LightCommandEncodeResult {
        val template = profile.controlTemplate
            ?: return LightCommandEncodeResult.Unsupported("缺少协议参数")
        val defaults = template.defaults
        // For "effect-N", the kind is the key of the effects entry whose value equals N, so
        // "effect-06" matches an entry whose value is 6. The raw effectKey is used only when the
        // suffix is not an integer.
        val kind = when (command) {
            LightCommand.TurnOff -> "off"
            is LightCommand.SetColor -> "color"
            is LightCommand.SetEffect -> command.effectKey.removePrefix("effect-").toIntOrNull()?.let { value ->
                template.effects.entries.firstOrNull { it.value.toInt() == value }?.key.orEmpty()
            } ?: command.effectKey
            else -> return LightCommandEncodeResult.Unsupported("当前协议请通过颜色或灯效调整亮度，不支持独立速度命令")
        }
        val payloadTemplate = defaults["payload_$kind"]
            ?: return LightCommandEncodeResult.Unsupported("当前协议不支持该灯效")
        val color = when (command) {
            is LightCommand.SetColor -> command.color.clamped()
            is LightCommand.SetEffect -> command.color.clamped()
            else -> LightRgbColor(0, 0, 0)
        }
        val brightness = when (command) {
            is LightCommand.SetColor -> command.brightness
            is LightCommand.SetEffect -> command.brightness
            else -> 0
        }.coerceIn(0, 100)
        // Each channel is scaled by brightness and rounded; for example, 255 at brightness 33
        // gives 84.15, which rounds to 84.
        val channels = if (defaults["randomColorEffects"].orEmpty().split(",").contains(kind)) {
            listOf(Random.nextInt(256), Random.nextInt(256), Random.nextInt(256))
        } else {
            listOf(color.red, color.green, color.blue)
        }.map { (it * brightness / 100.0).roundToInt() }

        // Any failed require, missing default or bad number while building frames becomes
        // Unsupported instead of an exception.
        return runCatching {
            fun payload(source: String, kind: String, channels: List<Int>): List<Int> {
            val bytes = mutableListOf<Int>()
            // Tokens are separated by spaces; a literal token must be exactly two hex digits, such
            // as "A5".
            for (token in source.split(" ").filter(String::isNotEmpty)) when (token) {
                "GROUPS" -> {
                    val groupCount = requireNotNull(defaults["groupCount"]?.toIntOrNull()).also { require(it in 1..8) }
                    val configMax = requireNotNull(defaults["configMax"]?.toIntOrNull()).also { require(it in 0..15) }
                    val starEffects = defaults["starEffects"].orEmpty().split(",")
                    val modes = if (kind in starEffects) {
                        defaults["starModes"].orEmpty().split(",").map(String::toInt)
                    } else {
                        listOf(requireNotNull(defaults["groupMode"]?.toIntOrNull()))
                    }
                    require(modes.isNotEmpty() && modes.all { it in 0..255 })
                    // Three bytes per group: level nibbles, mode, random high nibble (none for star effects) plus level
                    repeat(groupCount) {
                        val alpha = Random.nextInt(configMax + 1)
                        // With configMax 15 and alpha 5, this byte is (10 shl 4) or 0xF = 0xAF,
                        // and the third byte ends with the low nibble 5.
                        bytes += ((configMax - alpha) shl 4) or 0xF
                        bytes += modes.random()
                        bytes += (if (kind in starEffects) 0 else Random.nextInt(16) shl 4) or alpha
                    }
                }
                "SEED" -> bytes += Random.nextInt(256)
                "R" -> bytes += channels[0]
                "G" -> bytes += channels[1]
                "B" -> bytes += channels[2]
                else -> token.toInt(16).also { require(token.length == 2 && it in 0..255); bytes += it }
            }
                return bytes
            }
            val bytes = payload(payloadTemplate, kind, channels)
            // The expanded payload must hold between 1 and 64 bytes.
            require(bytes.isNotEmpty() && bytes.size <= 64)
            val key = "${profile.key}:$deviceKey"
            // frameStart only seeds a key that has no stored sequence yet; later calls continue
            // from the stored value.
            val frames = mutableListOf(frame(key, defaults["frameStart"]?.toUIntOrNull() ?: 0u, bytes))
            if (kind in defaults["repeatEffects"].orEmpty().split(",")) {
                // Effects listed in repeatEffects get a second frame built from payload_off with
                // zero channels. Its start of 0u is ignored because the first frame has already
                // stored this key.
                frames += frame(key, 0u, payload(requireNotNull(defaults["payload_off"]), "off", listOf(0, 0, 0)))
            }
            LightCommandEncodeResult.Success(EncodedLightCommand(frames, LightWriteType.WITHOUT_RESPONSE))
        }.getOrElse { LightCommandEncodeResult.Unsupported("协议参数无效，未发送控制命令") }
    }

    private fun frame(key: String, start: UInt, payload: List<Int>): ByteArray {
        val sequence = sequences[key] ?: start
        // UInt addition wraps around after the largest value.
        sequences[key] = sequence + 1u
        return packet(sequence, payload.map(Int::toByte).toByteArray())
    }

    companion object {
        // Little-endian 4-byte sequence, then the payload, then the little-endian CRC32 of both
        fun packet(sequence: UInt, payload: ByteArray): ByteArray {
            // The sequence is written low byte first, so 0x01020304 becomes 04 03 02 01.
            val head = ByteArray(4) { (sequence shr (8 * it)).toByte() }
            val data = head + payload
            val crc = CRC32().apply { update(data) }.value
            return data + ByteArray(4) { (crc shr (8 * it)).toByte() }
        }

        fun repeatInterval(profile: LightProtocolProfile, command: LightCommand): Long? {
            // For this template type, only effect-06 and effect-07 repeat, at a fixed 200 ms; the
            // defaults are not read.
            if (profile.controlTemplate?.type == "ltfa86_frame_crc32_v1") {
                return (command as? LightCommand.SetEffect)?.effectKey
                    ?.takeIf { it in listOf("effect-06", "effect-07") }
                    ?.let { 200L }
            }
            val template = profile.controlTemplate?.takeIf { it.type == "sequence_crc32_v1" } ?: return null
            val effect = command as? LightCommand.SetEffect ?: return null
            val id = effect.effectKey.removePrefix("effect-").toIntOrNull()
            // The key is resolved the same way as in encode, but an unmatched numeric id gives
            // null, so no interval is returned for it.
            val key = if (id != null) template.effects.entries.firstOrNull { it.value.toInt() == id }?.key else effect.effectKey
            // The configured interval is clamped, so 100 becomes 200 and 9000 becomes 5000.
            val interval = template.defaults["repeatIntervalMs"]?.toLongOrNull()?.coerceIn(200, 5_000) ?: return null
            return interval.takeIf { key in template.defaults["repeatEffects"].orEmpty().split(",") }
        }
    }
}
