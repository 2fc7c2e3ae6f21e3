/*
 * Checks how LightProtocolMatcher picks a profile from an advertisement, and which bytes
 * BuiltInLightCommandEncoder, Fixed21ByteLightStickBuilder and the A3 payload helpers produce.
 * Each test builds small LightProtocolProfile values through profile(). Only the key, prefixes and
 * identify rules differ between them, so the key alone chooses the encoder branch and the rules
 * and prefixes alone decide matching. Advertisements come from ad() and carry only a name and a
 * list of advertised service UUIDs.
 */
package com.belnefen.lightcontrol.protocol

import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the light jobs rest on: which protocol a light matches and the bytes it is sent. */
class LightProtocolRulesTest {
    /**
     * Every profile() result uses this service UUID unless one is passed in. The
     * nameless-advertisement test advertises this same value so that it can match by service.
     */
    private val service = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    private val write = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")

    /**
     * Uses the key as all three identifying strings and fixes the mode, service and single write
     * characteristic. A test therefore changes only the field it is about.
     */
    private fun profile(key: String, prefixes: List<String> = emptyList(), rules: List<LightIdentifyRule> = emptyList(),
                        serviceUuid: UUID = service) =
        LightProtocolProfile(key, key, key, LightMode.SINGLE, serviceUuid, writeCharacteristics = listOf(write),
            prefixes = prefixes, identifyRules = rules)

    private fun ad(name: String?, services: List<UUID> = emptyList()) = BleAdvertisement(name, services)

    @Test
    fun matcherPrefersTheMostSpecificNameAndHonoursNegativeRules() {
        // Both profiles accept "LEDBLE-01". Only short accepts "LEDnet", because that name lacks
        // "BLE" after "LED".
        val short = profile("short", rules = listOf(LightIdentifyRule("namePrefix", "LED")))
        val long = profile("long", rules = listOf(LightIdentifyRule("namePrefix", "LEDBLE")))
        // List order does not decide: the longer prefix scores higher.
        assertEquals("long", LightProtocolMatcher.matchProfile(ad("LEDBLE-01"), listOf(short, long))?.key)
        // Here long comes first in the list but cannot match "LEDnet", so short wins.
        assertEquals("short", LightProtocolMatcher.matchProfile(ad("LEDnet"), listOf(long, short))?.key)

        val guarded = profile("guarded", rules = listOf(
            LightIdentifyRule("namePrefix", "Stick"), LightIdentifyRule("nameNotContains", "000000000000")))
        // The negative rule lets "Stick-12" through because the name does not contain the run of
        // zeros.
        assertEquals("guarded", LightProtocolMatcher.matchProfile(ad("Stick-12"), listOf(guarded))?.key)
        // A name the negative rule refuses goes to a less specific profile that accepts it.
        val other = profile("other", rules = listOf(LightIdentifyRule("namePrefix", "St")))
        // Both profiles match "Stick-12". The five-character prefix of guarded beats the
        // two-character prefix of other, even though other is listed first.
        assertEquals("guarded", LightProtocolMatcher.matchProfile(ad("Stick-12"), listOf(other, guarded))?.key)
        // This name contains the forbidden run, so guarded is excluded completely and other wins
        // from second place in the list.
        assertEquals("other", LightProtocolMatcher.matchProfile(ad("Stick000000000000"), listOf(guarded, other))?.key)
    }

    @Test
    fun unknownDeviceMatchesNothingAndANamelessOneFallsBackToItsService() {
        val stick = profile("stick", prefixes = listOf("Stick"))
        // An unrelated name plus a random service gives null, even though the list holds only one
        // profile.
        assertNull(LightProtocolMatcher.matchProfile(ad("Headphones", listOf(UUID.randomUUID())), listOf(stick)))
        // With no name, the advertised service equals stick's serviceUuid, and that alone selects
        // it.
        assertEquals("stick", LightProtocolMatcher.matchProfile(ad(null, listOf(service)), listOf(stick))?.key)
        // A name made only of spaces, with no services, gives null.
        assertNull(LightProtocolMatcher.matchProfile(ad("   "), listOf(stick)))
    }

    @Test
    fun builtInEncoderBuildsLumaBandFramesAndRefusesWhatItCannotSend() {
        val encoder = BuiltInLightCommandEncoder()
        val luma = profile("lumaband")
        val result = encoder.encode(luma, "Luma", LightCommand.SetColor(LightRgbColor(255, 0, 16), brightness = 50))
        val payloads = (result as LightCommandEncodeResult.Success).command.payloads
        // Brightness travels in its own 0xf0 frame first; the colour follows unscaled, each frame closed by the inverted XOR.
        assertArrayEquals(bytes(0x5a, 0x01, 0xf0, 50, 0x66), payloads[0])
        // Only the first eight bytes are pinned here. The RGB values appear as given (255, 0, 16),
        // not scaled by brightness 50. The frame may be longer, so its checksum is checked
        // separately below.
        assertEquals(listOf(0x5a, 0x05, 0x01, 0x01, 255, 0, 16, 0x34), payloads[1].take(8).map { it.toInt() and 0xff })
        // Recomputes the XOR over every byte except the last, whatever the frame length turns out
        // to be.
        val xor = payloads[1].dropLast(1).fold(0) { acc, b -> acc xor (b.toInt() and 0xff) }
        assertEquals(xor.inv() and 0xff, payloads[1].last().toInt() and 0xff)

        // A key the encoder has no branch for gives Unsupported, not a Success and not a thrown
        // exception.
        assertTrue(encoder.encode(profile("nobody"), "x", LightCommand.TurnOff) is LightCommandEncodeResult.Unsupported)
        // These keys are known to the encoder, but it still refuses a standalone brightness
        // command for them.
        assertTrue(encoder.encode(profile("ltfa86"), "x", LightCommand.SetBrightness(40)) is LightCommandEncodeResult.Unsupported)
        assertTrue(encoder.encode(profile("binmusic_md"), "x", LightCommand.SetBrightness(40)) is LightCommandEncodeResult.Unsupported)
        // Model-specific A3 effects never leave through the generic encoder.
        assertTrue(encoder.encode(luma, "x", LightCommand.SetEffect("a3-mode-3")) is LightCommandEncodeResult.Unsupported)
    }

    @Test
    fun templatedStickFramesScaleBrightnessAndRepeatEffectsEndWithTheOffFrame() {
        // Full red at brightness 100 on the fixed_21_byte_v1 template. The trailing lambda
        // supplies 0, and the builder must return a non-null frame.
        val stick = Fixed21ByteLightStickBuilder.build(RemoteControlTemplate("fixed_21_byte_v1"),
            LightCommand.SetColor(LightRgbColor(255, 0, 0), brightness = 100)) { 0 }!!
        // At brightness 100 the red channel stays at 0xFF in byte 6, so scaling leaves a full
        // value unchanged.
        assertEquals(0xFF, stick[6].toInt() and 0xff)
        // The template defaults supply a breath payload, an off payload whose first byte is 00,
        // and mark breath as an effect that repeats.
        val sequence = profile("sequence").copy(controlTemplate = RemoteControlTemplate("sequence_crc32_v1",
            defaults = mapOf("payload_breath" to "03 R G B", "payload_off" to "00  R G B", "repeatEffects" to "breath")))
        val frames = (BuiltInLightCommandEncoder().encode(sequence, "x", LightCommand.SetEffect("breath")) as LightCommandEncodeResult.Success).command.payloads
        // Bytes 4 to 7 of the second frame must all be zero.
        assertEquals(listOf(0, 0, 0, 0), frames[1].drop(4).take(4).map { it.toInt() })
    }

    @Test
    fun ledbleScalesTheColourByBrightness() {
        val payloads = (BuiltInLightCommandEncoder().encode(profile("ledble"), "LEDBLE",
            LightCommand.SetColor(LightRgbColor(200, 100, 0), brightness = 50)) as LightCommandEncodeResult.Success).command.payloads
        // The encoder produces three frames, and the colour sits in the middle one.
        assertEquals(3, payloads.size)
        val colour = payloads[1].map { it.toInt() and 0xff }
        // 200, 100, 0 at brightness 50 must appear as 100, 50, 0. Only three consecutive bytes are
        // required; their position in the frame is not fixed.
        assertTrue(colour.windowed(3).any { it == listOf(100, 50, 0) })
    }

    @Test
    fun a3PayloadsCarryTheirChecksumAndRepliesAreFiledUnderTheirQuery() {
        val colour = A3Payload.color(LightRgbColor(255, 0, 0), 50)
        assertTrue(A3Payload.validChecksum(colour))
        // 255 at brightness 50 is 127.5, and the byte holds 128, so the test pins rounding up at
        // the half.
        assertEquals(128, colour[2].toInt() and 0xff)
        // A corrupted reply is refused before any shape is tried.
        val remoteReply = A3Payload.checked(listOf(0x2b, 2, 0, 0, 0, 0))
        assertEquals(A3Query.REMOTE, A3SettingsPayload.parse(remoteReply, A3DeviceDetails(), 1L)?.first)
        // copyOf leaves remoteReply intact. Changing one byte without updating the checksum must
        // make parse return null.
        val broken = remoteReply.copyOf().also { it[1] = 3 }
        assertNull(A3SettingsPayload.parse(broken, A3DeviceDetails(), 1L))
        // Every query payload is distinct, so a session can tell a query frame from a command.
        assertEquals(A3Query.entries.size, A3Query.entries.map { it.payload().toList() }.toSet().size)
    }

    /**
     * Turns Int literals into bytes, so values above 127 such as 0xf0 can be written without
     * casts.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
}
