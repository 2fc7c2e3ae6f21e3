/*
 * Builds the byte payloads for microphone, LED layout, timer, clock and remote-policy settings,
 * and decodes the device's replies to those settings. Each builder checks its input with require,
 * which throws IllegalArgumentException on bad values, then passes a list of ints to
 * A3Payload.checked. parse first checks the checksum, then picks the reply kind by its size and
 * header bytes. It returns the A3Query answered plus a copy of the current details in which that
 * field and its readAt timestamp are replaced.
 */
package com.belnefen.lightcontrol.protocol

import java.time.LocalDateTime

object A3SettingsPayload {
    fun microphone(m: A3Microphone): ByteArray {
        val max = if (m.strip) 16 else 30
        // The highest allowed mode is 16 for a strip and 30 otherwise; 0xff is also accepted.
        require(m.mode in 1..max || m.mode == 0xff)
        require(m.sensitivity in 0..100 && m.brightness in 0..100)
        return A3Payload.checked(listOf(0x73, if (m.enabled) 1 else 0,
            if (m.strip) 38 else 39, m.mode) + rgb(m.foreground) + rgb(m.background) +
            listOf(m.sensitivity, m.brightness))
    }

    fun layout(value: A3Layout, ledVersion: Int): ByteArray {
        require(value.valid(ledVersion))
        // Point and segment counts are split into a high and a low byte, so 300 points are sent as
        // 1, 44.
        return A3Payload.checked(listOf(0x62, value.points shr 8, value.points and 0xff,
            value.segments shr 8, value.segments and 0xff, value.ic, value.order,
            value.extraPoints, value.extraSegments, 0xf0))
    }

    fun timers(slots: List<A3TimerSlot>): ByteArray {
        // Exactly six slots of 14 byte-sized fields are required, which gives 1 + 84 + 2 = 87 ints
        // before checked is applied.
        require(slots.size == 6 && slots.all { it.fields.size == 14 && it.fields.all { value -> value in 0..255 } })
        return A3Payload.checked(listOf(0x21) + slots.flatMap { it.fields } + listOf(0, 0xf0))
    }

    fun clock(at: LocalDateTime): ByteArray {
        require(at.year in 2000..2099)
        // The year is sent as an offset from 2000, so 2024 becomes 24; dayOfWeek.value runs from 1
        // for Monday to 7 for Sunday.
        return A3Payload.checked(listOf(0x10, 0x14, at.year - 2000, at.monthValue, at.dayOfMonth,
            at.hour, at.minute, at.second, at.dayOfWeek.value, 0, 0x0f))
    }

    fun remote(policy: Int): ByteArray {
        require(policy in 1..3)
        return A3Payload.checked(listOf(0x2a, policy, 255, 255, 255, 255, 255) + List(7) { 0 } + 0x0f)
    }

    /** Decodes a settings reply and returns which query it answers with the updated details, or null if unknown or malformed. */
    fun parse(payload: ByteArray, current: A3DeviceDetails, now: Long): Pair<A3Query, A3DeviceDetails>? {
        // Bytes are widened to unsigned 0..255 so they compare correctly with constants such as
        // 0xf0.
        val b = payload.map { it.toInt() and 0xff }
        if (!A3Payload.validChecksum(payload)) return null
        // A layout reply is 11 bytes with 0x63 second; each count is rebuilt as high * 256 + low.
        if (b.size == 11 && b[1] == 0x63 && b[0] in 0..1) {
            return A3Query.LAYOUT to current.copy(layout = A3Layout(b[0], b[2] * 256 + b[3],
                b[4] * 256 + b[5], b[6], b[7], b[8], b[9]),
                readAt = current.readAt + (A3Query.LAYOUT to now))
        }
        if (b.size == 88 && b[1] == 0x22) {
            // Slot i covers b[2 + 14i] up to, but not including, b[16 + 14i], so the six slots
            // take bytes 2 to 85 of the 88.
            val timers = List(6) { index -> A3TimerSlot(b.subList(index * 14 + 2, index * 14 + 16)) }
            // Each slot must start with an on/off marker, or be an empty slot starting with 0
            if (timers.any { it.fields[0] !in setOf(0xf0, 0x0f) && (it.fields[0] != 0 || !it.empty) }) return null
            return A3Query.TIMERS to current.copy(timers = timers,
                readAt = current.readAt + (A3Query.TIMERS to now))
        }
        if (b.size == 13 && b[0] == 0x72 && b[1] in 0..1 && b[2] in listOf(38, 39)) {
            return A3Query.MICROPHONE to current.copy(microphone = A3Microphone(b[1] == 1,
                b[2] == 38, b[3], LightRgbColor(b[4], b[5], b[6]),
                LightRgbColor(b[7], b[8], b[9]), b[10], b[11]),
                readAt = current.readAt + (A3Query.MICROPHONE to now))
        }
        // Either a 7-byte or a 14-byte reply is accepted, and only b[1] is kept.
        if (b.size in listOf(7, 14) && b[0] == 0x2b && b[1] in 1..3) {
            return A3Query.REMOTE to current.copy(remotePolicy = b[1],
                readAt = current.readAt + (A3Query.REMOTE to now))
        }
        if (b.size == 12 && b[1] == 0x11) {
            // LocalDateTime.of throws on an impossible date or time; runCatching turns that into a
            // null result. The year offset is read from b[3].
            val clock = runCatching { LocalDateTime.of(2000 + b[3], b[4], b[5], b[6], b[7], b[8]) }
                .getOrNull() ?: return null
            return A3Query.CLOCK to current.copy(clock = clock,
                readAt = current.readAt + (A3Query.CLOCK to now))
        }
        return null
    }

    private fun rgb(c: LightRgbColor): List<Int> {
        // Colour components pass through clamped() before they are sent.
        val value = c.clamped()
        return listOf(value.red, value.green, value.blue)
    }
}
