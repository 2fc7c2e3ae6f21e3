package com.belnefen.lightcontrol.protocol

object A3Payload {
    /**
     * Appends the low byte of the sum of all values as a checksum; e.g. 0x81+0x8A+0x8B = 0x196, so
     * queryState ends with 0x96. toByte keeps only the low 8 bits, so values above 0x7F become
     * negative bytes.
     */
    fun checked(bytes: List<Int>): ByteArray {
        val payload = bytes + (bytes.sum() and 0xff)
        return ByteArray(payload.size) { index -> payload[index].toByte() }
    }

    fun validChecksum(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false
        // Each byte is masked with 0xff because Kotlin bytes are signed, which keeps the sum equal
        // to the one computed in checked.
        val checksum = bytes.dropLast(1).fold(0) { sum, byte -> sum + byte.toInt().and(0xff) } and 0xff
        return checksum == bytes.last().toInt().and(0xff)
    }

    fun queryState(): ByteArray = checked(listOf(0x81, 0x8A, 0x8B))

    fun queryLayout(): ByteArray = checked(listOf(0x63, 0x12, 0x21, 0xF0))

    fun power(on: Boolean): ByteArray = checked(listOf(0x3B, if (on) 0x23 else 0x24) + List(10) { 0 })

    fun color(color: LightRgbColor, brightness: Int): ByteArray {
        require(brightness in 0..100)
        val clamped = color.clamped()
        return checked(
            listOf(
                0x36,
                0xD1,
                (clamped.red * brightness + 50) / 100,
                (clamped.green * brightness + 50) / 100,
                (clamped.blue * brightness + 50) / 100,
                0,
                0,
                0x0A,
            ),
        )
    }

    fun effect(mode: Int, brightness: Int, speed: Int): ByteArray {
        require(mode in 1..100 || mode == 0xFF)
        require(brightness in 0..100 && speed in 1..100)
        return checked(listOf(0x42, mode, speed, brightness))
    }

    fun brightness(value: Int): ByteArray {
        require(value in 0..100)
        // Maps 0..100 onto 0..255 with rounding, so 50 becomes 128 and 100 becomes 255.
        return checked(listOf(0x47, (value * 255 + 50) / 100))
    }

    fun canvas(colors: List<LightRgbColor>, mode: Int, speed: Int, direction: Int): ByteArray {
        require(colors.size in 1..2048)
        require(mode in 1..6)
        require(speed in 1..100)
        require(direction in 1..2)

        // The frame has 9 fixed bytes (opcode, two size bytes, two count bytes, mode, speed,
        // direction, checksum) plus 3 per color; 2048 colors give 6153, which fits the two size
        // bytes.
        val declaredSize = 9 + colors.size * 3
        val rgb = buildList {
            colors.forEach { color ->
                val clamped = color.clamped()
                add(clamped.red)
                add(clamped.green)
                add(clamped.blue)
            }
        }

        return checked(
            listOf(
                0x59,
                declaredSize shr 8,
                declaredSize and 0xff,
            ) + rgb + listOf(
                colors.size shr 8,
                colors.size and 0xff,
                mode,
                speed,
                direction,
            ),
        )
    }
}
