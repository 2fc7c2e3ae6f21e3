/*
 * Turns a LightCommand for a protocol profile into one or more raw byte packets plus the profile's
 * write type, or into an Unsupported result with a message. encode first turns away A3 profiles
 * and "a3-" effects, hands sequence_crc32_v1 templates to SequenceCrc32Encoder and other templates
 * to a remote-template encoder, and rejects some command and protocol pairs. Everything else is
 * dispatched on commandKey to a per-protocol builder, which lays out the payload and wraps it with
 * that protocol's framing helper. The instance keeps mutable state across calls: the set of zengge
 * devices already sent power-on, the zengge sequence number and the ltfa86 frame token. Output
 * bytes therefore depend on earlier calls, and nothing here synchronizes that shared state.
 */
package com.belnefen.lightcontrol.protocol

import java.util.zip.CRC32
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * When enableRemoteTemplates is false, a profile with a controlTemplate that is not
 * sequence_crc32_v1 skips the remote-template path and falls through to the built-in commandKey
 * dispatch.
 */
class BuiltInLightCommandEncoder(
    private val enableRemoteTemplates: Boolean = true,
) : LightCommandEncoder {
    /**
     * Device names that have been sent a zengge power-on frame since their last TurnOff. A null
     * device name is stored as the empty string, so all unnamed devices share one entry.
     */
    private val zenggePowerPrimedDeviceNames = mutableSetOf<String>()
    /**
     * Holds the last sequence number used; nextZenggeSequence increments it before returning, so
     * the first frame carries 0x0031.
     */
    private var zenggeSequence: Short = 0x0030
    /**
     * Post-incremented once per ltfa86 packet, so the first packet carries token 1; only its four
     * low-order bytes are written.
     */
    private var ltfa86Frame = 1
    private val sequenceEncoder = SequenceCrc32Encoder()
    /**
     * The fallback it wraps is built with enableRemoteTemplates = false, so that nested encoder
     * never creates a remote encoder of its own. It also keeps its own zengge and ltfa86 counters,
     * separate from this instance's.
     */
    private val remoteTemplateEncoder: RemoteTemplateLightCommandEncoder by lazy {
        RemoteTemplateLightCommandEncoder(BuiltInLightCommandEncoder(enableRemoteTemplates = false))
    }

    override fun encode(
        profile: LightProtocolProfile,
        deviceName: String?,
        command: LightCommand,
    ): LightCommandEncodeResult {
        // Model-specific A3 operations are never sent from this encoder.
        if (profile.a3Identity != null ||
            profile.controlTemplate?.type == "zengge_a3_frame_v1" ||
            (command is LightCommand.SetEffect && command.effectKey.startsWith("a3-"))
        ) {
            return LightCommandEncodeResult.Unsupported("型号专属操作需要已确认的 A3 连接会话；未发送")
        }
        // This check comes before the generic template branch, so sequence_crc32_v1 profiles are
        // encoded even when remote templates are disabled.
        if (profile.controlTemplate?.type == "sequence_crc32_v1") {
            return sequenceEncoder.encode(profile, deviceName.orEmpty(), command)
        }
        if (enableRemoteTemplates && profile.controlTemplate != null) {
            // Both outcomes are returned unchanged, so an Unsupported result from a template never
            // falls back to the built-in commandKey encoders.
            return when (val remoteResult = remoteTemplateEncoder.encode(profile, deviceName, command)) {
                is LightCommandEncodeResult.Success -> remoteResult
                is LightCommandEncodeResult.Unsupported -> remoteResult
            }
        }
        // ltfa86Payloads would also return null for these two commands; rejecting them here gives
        // a specific message instead of the generic one.
        if (profile.commandKey == "ltfa86") {
            if (command is LightCommand.SetSpeed) {
                return LightCommandEncodeResult.Unsupported("当前设备不支持独立速度指令；静态颜色保持不变")
            }
            if (command is LightCommand.SetBrightness) {
                return LightCommandEncodeResult.Unsupported("请先选择颜色，再调整亮度")
            }
        }
        // believe uses the same builder as binmusic_md, so both are rejected here for brightness
        // and speed.
        if ((profile.commandKey == "binmusic_md" || profile.commandKey == "believe") &&
            (command is LightCommand.SetBrightness || command is LightCommand.SetSpeed)
        ) {
            return LightCommandEncodeResult.Unsupported("当前设备不支持独立亮度或速度指令；未发送")
        }

        // A builder that returns null, or a commandKey not listed here, ends in the generic
        // Unsupported message naming profile.key.
        val payloads = when (profile.commandKey) {
            "ledble" -> ledblePayloads(command)
            "ltfa86" -> ltfa86Payloads(command)
            "lumaband" -> lumaBandPayloads(command)
            "zengge" -> zenggePayloads(deviceName.orEmpty(), command)
            "binmusic_md" -> binMusicPayloads(command)
            "lay" -> layPayloads(command)
            "believe" -> binMusicPayloads(command)
            "iag_emb" -> iagPayloads(command)
            else -> null
        } ?: return LightCommandEncodeResult.Unsupported(
            "Protocol ${profile.key} has no Android packet encoder yet; write was not sent.",
        )
        return LightCommandEncodeResult.Success(EncodedLightCommand(
            payloads = payloads,
            writeType = profile.writeType,
        ))
    }

    private fun lumaBandPayloads(command: LightCommand): List<ByteArray> {
        // Brightness goes in its own 0xf0 packet; colour, effect and speed go in a 0x01 packet.
        return when (command) {
            is LightCommand.SetColor -> {
                // Brightness is not folded into the colour for this protocol; it travels in its
                // own 0xf0 packet sent before the colour packet.
                val color = command.color.clamped()
                val brightness = command.brightness.coerceIn(0, 100)
                listOf(
                    lumaBandPacket(0xf0, listOf(brightness)),
                    lumaBandPacket(0x01, listOf(0x01, color.red, color.green, color.blue, 0x34)),
                )
            }

            is LightCommand.SetBrightness -> listOf(
                lumaBandPacket(0xf0, listOf(command.brightness.coerceIn(0, 100))),
            )

            is LightCommand.SetSpeed -> listOf(
                lumaBandPacket(0x01, listOf(0x01, 0xff, 0xff, 0xff, command.speed.coerceIn(0, 100))),
            )

            is LightCommand.SetEffect -> {
                val color = command.color.clamped()
                listOf(
                    lumaBandPacket(0xf0, listOf(command.brightness.coerceIn(0, 100))),
                    lumaBandPacket(
                        0x01,
                        listOf(
                            lumaBandEffectId(command.effectKey),
                            color.red,
                            color.green,
                            color.blue,
                            command.speed.coerceIn(0, 100),
                        ),
                    ),
                )
            }

            // Turning off sends brightness 0 and then black with speed 0, using the same
            // two-packet order as SetColor.
            LightCommand.TurnOff -> listOf(
                lumaBandPacket(0xf0, listOf(0)),
                lumaBandPacket(0x01, listOf(0x01, 0, 0, 0, 0)),
            )
        }
    }

    /**
     * Returns null for SetBrightness, SetSpeed and unknown effect keys, which encode reports as
     * Unsupported.
     */
    private fun iagPayloads(command: LightCommand): List<ByteArray>? =
        when (command) {
            is LightCommand.SetColor -> {
                val color = applyBrightness(command.color, command.brightness)
                listOf(iagFrame(0x01, listOf(color.red, color.green, color.blue)))
            }

            is LightCommand.SetEffect -> {
                val color = applyBrightness(command.color, command.brightness)
                val speed = command.speed.coerceIn(0, 100)
                // Breath and gradient carry speed as given, while strobe, blink and flash carry
                // 100 minus speed. For example, speed 70 is sent as 30 in the 0x03 frame.
                when (command.effectKey.lowercase()) {
                    "breath", "gradient" -> listOf(iagFrame(0x04, listOf(color.red, color.green, color.blue, speed)))
                    "strobe", "blink", "flash" -> listOf(iagFrame(0x03, listOf(color.red, color.green, color.blue, 100 - speed)))
                    else -> null
                }
            }

            LightCommand.TurnOff -> listOf(iagFrame(0x01, listOf(0, 0, 0)))
            else -> null
        }

    /**
     * Every packet is 9 bytes (see ledblePacket). The colour is pre-scaled by brightness, and the
     * brightness percentage is also sent separately in a trailing 0x01 packet.
     */
    private fun ledblePayloads(command: LightCommand): List<ByteArray> {
        return when (command) {
            is LightCommand.SetColor -> {
                val color = applyBrightness(command.color, command.brightness)
                listOf(
                    ledblePacket(0x04, listOf(0x01, 0x00, 0xff, 0xff, 0x00)),
                    ledblePacket(0x05, listOf(0x03, color.red, color.green, color.blue)),
                    ledblePacket(0x01, listOf(command.brightness.coerceIn(0, 100), 0x00)),
                )
            }

            is LightCommand.SetBrightness -> listOf(
                ledblePacket(0x01, listOf(command.brightness.coerceIn(0, 100), 0x00)),
            )

            is LightCommand.SetSpeed -> listOf(
                ledblePacket(0x02, listOf(command.speed.coerceIn(0, 100), 0x00)),
            )

            is LightCommand.SetEffect -> listOf(
                ledblePacket(0x04, listOf(0x01, 0x00, 0xff, 0xff, 0x00)),
                ledblePacket(0x03, listOf(if (command.effectKey == "flash") 0x87 else 0x89, 0x03)),
                ledblePacket(0x02, listOf(command.speed.coerceIn(0, 100), 0x00)),
                ledblePacket(0x01, listOf(command.brightness.coerceIn(0, 100), 0x00)),
            )

            // Uses the same 0x04 function as the first packet of SetColor and SetEffect, but sends
            // 0x00 where those send 0x01.
            LightCommand.TurnOff -> listOf(
                ledblePacket(0x04, listOf(0x00, 0x00, 0xff, 0xff, 0x00)),
            )
        }
    }

    /**
     * Each command becomes a single 20-byte packet. SetBrightness and SetSpeed carry no colour, so
     * white is sent with them.
     */
    private fun layPayloads(command: LightCommand): List<ByteArray> {
        return when (command) {
            is LightCommand.SetColor -> listOf(
                layPacket(command.color.clamped(), mode = 0x01, tempo = 0x64, strength = layStrength(command.brightness)),
            )

            is LightCommand.SetBrightness -> listOf(
                layPacket(LightRgbColor(0xff, 0xff, 0xff), mode = 0x01, tempo = 0x64, strength = layStrength(command.brightness)),
            )

            is LightCommand.SetSpeed -> listOf(
                layPacket(LightRgbColor(0xff, 0xff, 0xff), mode = 0x03, tempo = layTempo(command.speed), strength = 0xff),
            )

            is LightCommand.SetEffect -> listOf(
                layPacket(
                    command.color.clamped(),
                    mode = if (command.effectKey == "flash") 0x02 else 0x03,
                    tempo = layTempo(command.speed),
                    strength = layStrength(command.brightness),
                ),
            )

            LightCommand.TurnOff -> listOf(
                layPacket(LightRgbColor(0x00, 0x00, 0x00), mode = 0x01, tempo = 0xff, strength = 0xff),
            )
        }
    }

    /**
     * An effect key of the form "effect-N" selects mode N directly. A suffix that is not a number,
     * or a mode outside 0..8, returns null, which encode reports as Unsupported.
     */
    private fun ltfa86Payloads(command: LightCommand): List<ByteArray>? {
        if (command is LightCommand.SetEffect && command.effectKey.startsWith("effect-")) {
            val color = applyBrightness(command.color, command.brightness)
            val mode = command.effectKey.removePrefix("effect-").toIntOrNull() ?: return null
            val modePayload = when (mode) {
                0 -> listOf(0, 0, 0, 0)
                1 -> listOf(0, color.red, color.green, color.blue)
                // Each random channel is scaled with integer division rather than applyBrightness.
                // For example, a random 200 at brightness 50 gives 100, and at brightness 33 gives
                // 66.
                2 -> listOf(0) + List(3) { Random.nextInt(256) * command.brightness.coerceIn(0, 100) / 100 }
                3 -> listOf(0x10, color.red, color.green, color.blue, 0x02, 0x0c, 0x06, 0x10)
                4 -> listOf(0x20, color.red, color.green, color.blue, 0x58, 0x02, 0x90, 0x01)
                5 -> listOf(0x20, color.red, color.green, color.blue, 0xc4, 0x09, 0xf4, 0x01)
                in 6..8 -> listOf(0x40, Random.nextInt(256), 0xff) + List(7) {
                    val delay = Random.nextInt(16)
                    val brightness = if (mode == 8) listOf(0x41, 0x81, 0xc1).random() else 0x81
                    val colorByte = if (mode == 8) 0 else Random.nextInt(16) shl 4
                    // Kotlin infix precedence makes the first byte ((0xf - delay) shl 4) or 0x0f,
                    // so delay 3 gives 0xcf. The third byte puts the colour nibble in its high
                    // half and the delay in its low half.
                    listOf((0xf - delay shl 4) or 0x0f, brightness, colorByte or delay)
                }.flatten()
                else -> return null
            }
            // The token advances for every packet, including the trailing zero frame of modes 6
            // and 7, so each packet carries a distinct token.
            val initialPacket = ltfa86Packet(ltfa86Frame++, modePayload)
            // Modes 6 and 7 are followed by an all-zero frame.
            if (mode in 6..7) return listOf(initialPacket, ltfa86Packet(ltfa86Frame++, listOf(0, 0, 0, 0)))
            return listOf(initialPacket)
        }

        // Effect keys without the "effect-" prefix map only to flash or not-flash, reusing the
        // mode 3 and mode 5 byte layouts.
        val payload = when (command) {
            is LightCommand.SetColor -> {
                val color = applyBrightness(command.color, command.brightness)
                listOf(0, color.red, color.green, color.blue)
            }

            is LightCommand.SetEffect -> {
                val color = applyBrightness(command.color, command.brightness)
                if (command.effectKey == "flash") {
                    listOf(0x10, color.red, color.green, color.blue, 0x02, 0x0c, 0x06, 0x10)
                } else {
                    listOf(0x20, color.red, color.green, color.blue, 0xc4, 0x09, 0xf4, 0x01)
                }
            }

            LightCommand.TurnOff -> listOf(0, 0, 0, 0)
            is LightCommand.SetBrightness, is LightCommand.SetSpeed -> return null
        }
        return listOf(ltfa86Packet(ltfa86Frame++, payload))
    }

    /**
     * Builds 0x5a 0xa5, the body length in little-endian (function byte plus payload), the body,
     * and then an 8-bit sum of every preceding byte. TurnOff, for example, gives 5a a5 04 00 01 00
     * 00 00 and checksum (0x5a+0xa5+4+1) and 0xff = 0x04.
     */
    private fun iagFrame(function: Int, payload: List<Int>): ByteArray {
        val body = listOf(function.and(0xff)) + payload.map { it.coerceIn(0, 255) }
        val length = body.size
        val frame = mutableListOf(
            0x5a,
            0xa5,
            length and 0xff,
            (length shr 8) and 0xff,
        ).apply { addAll(body) }
        frame += frame.fold(0) { checksum, value -> (checksum + value) and 0xff }
        return frame.toByteArray()
    }

    /**
     * Always yields 9 bytes: 0x7e 0xff, the function, arguments padded with 0xff to 8 bytes, then
     * 0xef. Arguments beyond the fifth are dropped by take(8). Brightness 60, for example, gives
     * 7e ff 01 3c 00 ff ff ff ef.
     */
    private fun ledblePacket(functionId: Int, arguments: List<Int>): ByteArray {
        val payload = mutableListOf(0x7e, 0xff, functionId.and(0xff)).apply {
            addAll(arguments.map { it.coerceIn(0, 255) })
            while (size < 8) add(0xff)
        }
        return payload.take(8).toMutableList().apply { add(0xef) }.toByteArray()
    }

    /**
     * Fixed 20-byte layout with RGB at indices 3 to 5, mode at 11, tempo at 18 and strength at 19;
     * every other byte is constant.
     */
    private fun layPacket(color: LightRgbColor, mode: Int, tempo: Int, strength: Int): ByteArray =
        byteArrayOf(
            0x0e,
            0x00,
            0x00,
            color.red.coerceIn(0, 255).toByte(),
            color.green.coerceIn(0, 255).toByte(),
            color.blue.coerceIn(0, 255).toByte(),
            0,
            0,
            0,
            0,
            0,
            mode.coerceIn(0, 255).toByte(),
            0,
            0,
            0,
            0,
            0,
            0,
            tempo.coerceIn(0, 255).toByte(),
            strength.coerceIn(0, 255).toByte(),
        )

    /**
     * Layout is the 4-byte little-endian token, the clamped payload, then the CRC32 of those bytes
     * as 4 little-endian bytes, for a length of payload size plus 8. value is a Long, and toInt
     * keeps its low 32 bits.
     */
    private fun ltfa86Packet(token: Int, payload: List<Int>): ByteArray {
        val body = mutableListOf(token and 0xff, token ushr 8 and 0xff, token ushr 16 and 0xff, token ushr 24 and 0xff).apply {
            addAll(payload.map { it.coerceIn(0, 255) })
        }
        val checksum = CRC32().apply { update(body.toByteArray()) }.value.toInt()
        body += listOf(
            checksum and 0xff,
            checksum ushr 8 and 0xff,
            checksum ushr 16 and 0xff,
            checksum ushr 24 and 0xff,
        )
        return body.toByteArray()
    }

    /**
     * The length byte and the parameters are both capped at 0xf6. The checksum is the bitwise NOT
     * of the XOR of all earlier bytes. For example, brightness 80 gives 5a 01 f0 50, XOR 0xfb,
     * checksum 0x04.
     */
    private fun lumaBandPacket(command: Int, parameters: List<Int>): ByteArray {
        val packet = mutableListOf(0x5a, parameters.size.coerceIn(0, 0xf6), command.and(0xff))
        packet.addAll(parameters.take(0xf6).map { it.coerceIn(0, 255) })
        packet += (packet.fold(0) { checksum, value -> checksum xor value }.inv() and 0xff)
        return packet.toByteArray()
    }

    /**
     * Named keys map to fixed ids. Any other key has "effect-" or "effect_" stripped and is parsed
     * as a number clamped to 1..0x54, and anything unparseable becomes 0x40. So "effect-200" gives
     * 0x54, "effect_7" gives 7, and "twinkle" gives 0x40.
     */
    private fun lumaBandEffectId(effectKey: String): Int =
        when (effectKey.lowercase()) {
            "static", "solid", "color" -> 0x01
            "breath" -> 0x02
            "rainbow" -> 0x03
            "chase" -> 0x04
            "flash", "strobe", "blink" -> 0x05
            "flow" -> 0x06
            "gradient" -> 0x07
            "meteor" -> 0x08
            "sparkle" -> 0x09
            "party" -> 0x13
            "music-random" -> 0x54
            else -> effectKey.removePrefix("effect-").removePrefix("effect_").toIntOrNull()?.coerceIn(0x01, 0x54)
                ?: 0x40
        }

    /**
     * Always returns exactly one 8-byte packet starting with 0xaa 0xa1. The colour bytes need no
     * clamping here because applyBrightness already limits each channel to 0..255.
     */
    private fun binMusicPayloads(command: LightCommand): List<ByteArray> =
        listOf(
            when (command) {
                is LightCommand.SetColor -> {
                    val color = applyBrightness(command.color, command.brightness)
                    byteArrayOf(0xaa.toByte(), 0xa1.toByte(), color.red.toByte(), color.green.toByte(), color.blue.toByte(), 0xff.toByte(), 0, 0)
                }
                is LightCommand.SetEffect -> {
                    val color = applyBrightness(command.color, command.brightness)
                    byteArrayOf(
                        0xaa.toByte(),
                        0xa1.toByte(),
                        color.red.toByte(),
                        color.green.toByte(),
                        color.blue.toByte(),
                        0xff.toByte(),
                        (if (command.effectKey == "flash") 4 else 5).toByte(),
                        command.speed.coerceIn(0, 100).toByte(),
                    )
                }
                LightCommand.TurnOff -> byteArrayOf(0xaa.toByte(), 0xa1.toByte(), 0, 0, 0, 0xff.toByte(), 0, 0)
                else -> byteArrayOf(0xaa.toByte(), 0xa1.toByte(), 255.toByte(), 255.toByte(), 255.toByte(), 255.toByte(), 0, 0)
            },
        )

    /**
     * The first SetColor or SetEffect for a device name is preceded by a power-on frame and marks
     * the device as primed; TurnOff clears that mark. SetBrightness and SetSpeed send only a
     * power-on frame and leave the primed set unchanged. Each payload gets its own fresh sequence
     * number, so a first SetColor consumes two.
     */
    private fun zenggePayloads(deviceName: String, command: LightCommand): List<ByteArray> {
        val deviceKey = deviceName
        val alreadyPrimed = zenggePowerPrimedDeviceNames.contains(deviceKey)
        val payloads = when (command) {
            is LightCommand.SetColor -> {
                val color = applyBrightness(command.color, command.brightness)
                if (alreadyPrimed) {
                    listOf(zenggeStaticColor(color, command.brightness))
                } else {
                    listOf(zenggePower(true), zenggeStaticColor(color, command.brightness))
                }.also {
                    zenggePowerPrimedDeviceNames += deviceKey
                }
            }

            is LightCommand.SetEffect -> {
                val mode = if (command.effectKey == "flash") 1 else 2
                if (alreadyPrimed) {
                    listOf(zenggeBuiltin(mode, command.brightness, command.speed))
                } else {
                    zenggePowerPrimedDeviceNames += deviceKey
                    listOf(zenggePower(true), zenggeBuiltin(mode, command.brightness, command.speed))
                }
            }

            LightCommand.TurnOff -> {
                zenggePowerPrimedDeviceNames -= deviceKey
                // Black at brightness 100 is sent before power-off, and the device is unmarked
                // first, so the next colour or effect sends power-on again.
                listOf(zenggeStaticColor(LightRgbColor(0, 0, 0), 100), zenggePower(false))
            }

            else -> listOf(zenggePower(true))
        }
        return payloads.map { zenggeFrame(nextZenggeSequence(), it) }
    }

    /**
     * A fixed 13-byte frame in which only the third byte differs between on and off.
     */
    private fun zenggePower(on: Boolean): ByteArray =
        byteArrayOf(0x0b, 0x3b, (if (on) 0x23 else 0x24).toByte(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

    /**
     * Produces 108 bytes: a 4-byte prefix, 33 repeats of the RGB triple, then a 5-byte tail
     * holding the brightness percentage. The caller has already scaled the colour by the same
     * brightness.
     */
    private fun zenggeStaticColor(color: LightRgbColor, brightness: Int): ByteArray =
        buildList {
            addAll(listOf(0x0b, 0x59, 0x00, 0x6c))
            repeat(33) {
                addAll(
                    listOf(
                        color.red.coerceIn(0, 255),
                        color.green.coerceIn(0, 255),
                        color.blue.coerceIn(0, 255),
                    ),
                )
            }
            addAll(listOf(0x00, 0x21, 0x01, brightness.coerceIn(0, 100), 0x01))
        }.toByteArray()

    /**
     * The lower bounds are 1, so brightness or speed 0 is sent as 1.
     */
    private fun zenggeBuiltin(mode: Int, brightness: Int, speed: Int): ByteArray =
        byteArrayOf(
            0x0b,
            0x42,
            mode.coerceIn(1, 255).toByte(),
            brightness.coerceIn(1, 100).toByte(),
            speed.coerceIn(1, 100).toByte(),
        )

    /**
     * The 7-byte header holds the sequence (big-endian), 0x80 0 0, then the payload size and the
     * size plus 1, each masked to one byte. A power-on payload of 13 bytes, for example, gives
     * 0x0d, 0x0e and checksum 0x3b+0x23 = 0x5e.
     */
    private fun zenggeFrame(sequence: Short, payload: ByteArray): ByteArray {
        // A leading 0x0b byte is excluded from the checksum.
        val command = if (payload.firstOrNull() == 0x0b.toByte()) payload.drop(1) else payload.toList()
        val checksum = command.fold(0) { sum, byte -> (sum + byte.toInt().and(0xff)).and(0xff) }
        val unsignedSequence = sequence.toInt().and(0xffff)
        val header = byteArrayOf(
            ((unsignedSequence shr 8) and 0xff).toByte(),
            (unsignedSequence and 0xff).toByte(),
            0x80.toByte(),
            0x00,
            0x00,
            (payload.size and 0xff).toByte(),
            ((payload.size + 1) and 0xff).toByte(),
        )
        return header + payload + checksum.toByte()
    }

    /**
     * Wraps from 0xffff to 0 through the mask. Values above 0x7fff become negative Shorts, and
     * zenggeFrame undoes this with its own mask.
     */
    private fun nextZenggeSequence(): Short {
        zenggeSequence = ((zenggeSequence.toInt().and(0xffff) + 1).and(0xffff)).toShort()
        return zenggeSequence
    }

    /**
     * Clamps the colour, then scales each channel by brightness/100 with rounding. For example,
     * (255, 100, 50) at 50 gives (128, 50, 25), because 127.5 rounds up.
     */
    private fun applyBrightness(color: LightRgbColor, brightness: Int): LightRgbColor {
        val safeColor = color.clamped()
        val factor = brightness.coerceIn(0, 100) / 100.0
        return LightRgbColor(
            (safeColor.red * factor).roundToInt().coerceIn(0, 255),
            (safeColor.green * factor).roundToInt().coerceIn(0, 255),
            (safeColor.blue * factor).roundToInt().coerceIn(0, 255),
        )
    }

    /**
     * Maps 0..100 percent onto 0..255 with rounding, so 50 gives 128 and 100 gives 255.
     */
    private fun layStrength(percent: Int): Int =
        (percent.coerceIn(0, 100) / 100.0 * 255).roundToInt()

    /**
     * Inverted mapping, so speed 100 gives tempo 0, speed 0 gives 255, and speed 50 gives 128.
     */
    private fun layTempo(speed: Int): Int =
        ((100 - speed.coerceIn(0, 100)) / 100.0 * 255).roundToInt()

    /**
     * toByte keeps the low 8 bits, so values 128 to 255 become negative bytes with the same bit
     * pattern.
     */
    private fun List<Int>.toByteArray(): ByteArray =
        ByteArray(size) { index -> this[index].toByte() }
}
