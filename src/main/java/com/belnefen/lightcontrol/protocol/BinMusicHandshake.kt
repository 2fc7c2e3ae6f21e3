/*
 * Derives a per-device handshake by encrypting bytes parsed from the device name under a fixed
 * key. forProfile decides when the derivation applies, forDeviceName parses the name, and
 * encryptBlock runs AES-style rounds over the lazily built key schedule, with a byte permutation
 * in place of row shifting.
 */
package com.belnefen.lightcontrol.protocol

object BinMusicHandshake {
    /**
     * These are checked in order and the first prefix the name starts with wins, so a prefix that
     * begins another prefix must come after it.
     */
    private val prefixes = listOf("", "", "", "", "", "")

    private val key = hexToBytes("")
    private val sBox = intArrayOf()

    // Byte positions taken from the substituted state after each S-box pass.
    private val permutation = intArrayOf()

    /**
     * Fifteen 16-byte round keys (240 bytes) are grown four bytes at a time from the raw key. Each
     * new word XORs the word key.size bytes back with the transformed previous word.
     */
    private val expandedKey: IntArray by lazy {
        val expanded = IntArray(240)
        key.forEachIndexed { index, value -> expanded[index] = value.toInt() and 0xFF }
        var offset = key.size
        var rcon = 1
        while (offset < expanded.size) {
            val temporary = IntArray(4)
            for (index in 0 until 4) temporary[index] = expanded[offset - 4 + index]
            // At each key-length boundary the word is rotated one byte, substituted and XORed with
            // rcon. At 16 bytes past a boundary it is only substituted.
            if (offset % key.size == 0) {
                val first = temporary[0]
                temporary[0] = sBox[temporary[1]] xor rcon
                temporary[1] = sBox[temporary[2]]
                temporary[2] = sBox[temporary[3]]
                temporary[3] = sBox[first]
                rcon = rcon shl 1
                // rcon doubles in GF(2^8), so after 0x80 comes 0x100 xor 0x11B = 0x1B.
                if (rcon > 0xFF) rcon = rcon xor 0x11B
            } else if (offset % key.size == 16) {
                for (index in 0 until 4) temporary[index] = sBox[temporary[index]]
            }
            for (index in 0 until 4) {
                expanded[offset + index] = expanded[offset - key.size + index] xor temporary[index]
            }
            offset += 4
        }
        expanded
    }

    fun matches(profile: LightProtocolProfile): Boolean =
        profile.key in setOf("binmusic_md", "believe") ||
            profile.commandKey in setOf("binmusic_md", "believe")

    /**
     * Matching profiles use the name-derived bytes and fall back to the profile's static handshake
     * when the name cannot be parsed.
     */
    fun forProfile(profile: LightProtocolProfile, deviceName: String): ByteArray? =
        if (matches(profile)) forDeviceName(deviceName) ?: profile.handshake else profile.handshake

    fun forDeviceName(deviceName: String): ByteArray? {
        val normalized = deviceName.trim().uppercase()
        val prefix = prefixes.firstOrNull { normalized.startsWith(it) } ?: return null
        val digits = normalized
            .drop(prefix.length)
            .filter { character -> character in '0'..'9' || character in 'A'..'F' }
        // Uppercasing first lets lowercase hex digits pass, and all other characters are dropped.
        // Twelve hex digits give six bytes.
        if (digits.length < 12) return null

        val imei = hexToBytes(digits.take(12))
        // encryptBlock throws IllegalArgumentException unless this block totals 16 bytes.
        val blockInput = imei + imei + byteArrayOf()
        return byteArrayOf() + encryptBlock(blockInput)
    }

    private fun encryptBlock(block: ByteArray): ByteArray {
        require(block.size == 16)
        val state = IntArray(16)
        block.forEachIndexed { index, value -> state[index] = value.toInt() and 0xFF }

        addRoundKey(state, 0)
        var roundOffset = 16
        // With 240 schedule bytes this runs 13 full rounds at offsets 16 to 208. The final round
        // at offset 224 skips the column mix.
        while (roundOffset < expandedKey.size - 16) {
            substituteAndPermute(state)
            for (column in 0 until 16 step 4) {
                val a0 = state[column]
                val a1 = state[column + 1]
                val a2 = state[column + 2]
                val a3 = state[column + 3]
                val total = a0 xor a1 xor a2 xor a3
                // Each line equals 2*a_i xor 3*a_(i+1) xor the other two bytes in GF(2^8).
                state[column] = a0 xor total xor xtime(a0 xor a1)
                state[column + 1] = a1 xor total xor xtime(a1 xor a2)
                state[column + 2] = a2 xor total xor xtime(a2 xor a3)
                state[column + 3] = a3 xor total xor xtime(a3 xor a0)
            }
            addRoundKey(state, roundOffset)
            roundOffset += 16
        }
        substituteAndPermute(state)
        addRoundKey(state, roundOffset)
        return ByteArray(16) { index -> state[index].toByte() }
    }

    private fun addRoundKey(state: IntArray, offset: Int) {
        // xor and and share precedence and group left to right, so this computes (state xor key)
        // and 0xFF.
        for (index in state.indices) state[index] = state[index] xor expandedKey[offset + index] and 0xFF
    }

    private fun substituteAndPermute(state: IntArray) {
        val substituted = IntArray(16) { index -> sBox[state[index]] }
        for (index in state.indices) state[index] = substituted[permutation[index]]
    }

    private fun xtime(value: Int): Int =
        ((value shl 1) xor if ((value and 0x80) != 0) 0x11B else 0) and 0xFF
}
