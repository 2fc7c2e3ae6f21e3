/*
 * Checks a downloaded firmware image against its release record before it is used, then wraps the
 * bytes with their CRC-32. validate stops with IllegalArgumentException at the first failing
 * check: length, SHA-256, the 64-byte little-endian header, then the target's signature and
 * layout. deviceVersion converts a version string reported by a device into the same numeric form
 * as release.version, or null.
 */
package com.belnefen.lightcontrol.ydp

import java.security.MessageDigest
import java.util.zip.CRC32

data class YdpFirmwarePackage(
    val release: YdpRelease,
    val bytes: ByteArray,
    val crc32: Long,
) {
    companion object {
        fun validate(release: YdpRelease, bytes: ByteArray): YdpFirmwarePackage {
            // The 0x60 lower bound also keeps the header reads, which reach byte 43, inside the
            // array.
            require(bytes.size == release.size && bytes.size in 0x60..0x200000) { "固件长度不匹配" }
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            // The digest is rendered as lowercase hex and compared ignoring case.
            require(sha.equals(release.sha256, ignoreCase = true)) { "固件完整性校验失败" }
            // Little-endian header: header size at 6, payload length at 8, version at 12
            val dataLength = readUInt32(bytes, 8)
            require(readUInt16(bytes, 6) == 0x40 && readUInt32(bytes, 12) == release.version && release.version > 0L) { "固件头与版本不匹配" }
            val magic = if (release.target == YdpFirmwareTarget.Bluetooth) byteArrayOf(0x59,0x47,0x46,0x31,0x01,0x01) else byteArrayOf(0x59,0x47,0x46,0x32,0x02,0x02)
            // A Main release whose bytes carry the Bluetooth signature fails here, and the
            // reverse.
            require(bytes.copyOfRange(0, 6).contentEquals(magic)) { "固件型号或格式不匹配" }
            if (release.target == YdpFirmwareTarget.Bluetooth) {
                require(dataLength >= 32 && dataLength + 0x40L == bytes.size.toLong()) { "蓝牙固件格式错误" }
            } else {
                // Main image: 512-byte pages, each with a 16-byte trailer entry
                val imageBlocks = (dataLength + 511) / 512
                // Example: dataLength 1000 gives 2 blocks, so bytes 40–41 must read 512 and bytes
                // 42–43 must read 2.
                require(dataLength in 32..0x4400 && readUInt16(bytes, 40) == 512 && readUInt16(bytes, 42).toLong() == imageBlocks) { "主控固件格式错误" }
                // Continuing the example, the file must be 1000 + 64 + 2 × 16 = 1096 bytes.
                require(dataLength + 0x40 + imageBlocks * 16 == bytes.size.toLong()) { "主控固件格式错误" }
            }
            return YdpFirmwarePackage(release, bytes, CRC32().apply { update(bytes) }.value)
        }

        /**
         * runCatching turns any failed require or number parse into null.
         */
        fun deviceVersion(raw: String, target: YdpFirmwareTarget): Long? = runCatching {
            if (target == YdpFirmwareTarget.Main) {
                require(Regex("[0-9a-fA-F]{1,8}").matches(raw))
                // Example: "1A2B" gives 6699.
                raw.toLong(16)
            } else {
                require(Regex("[0-9]+\\.[0-9]+\\.[0-9]+").matches(raw))
                val parts = raw.split('.').map { it.toLong() }
                // Example: "1.2.3" gives 10203; the major cap alone still allows 4294969999, so
                // the final check is needed.
                require(parts[1] < 100 && parts[2] < 100 && parts[0] <= 429496L)
                // Packed as major * 10000 + minor * 100 + patch, limited to 32 bits
                (parts[0] * 10_000 + parts[1] * 100 + parts[2]).also { require(it <= 0xffff_ffffL) }
            }
        }.getOrNull()

        /**
         * Bytes are masked with 0xff so negative values read as unsigned.
         */
        private fun readUInt16(bytes: ByteArray, n: Int): Int = (bytes[n].toInt() and 0xff) or ((bytes[n + 1].toInt() and 0xff) shl 8)
        private fun readUInt32(bytes: ByteArray, n: Int): Long = readUInt16(bytes, n).toLong() or (readUInt16(bytes, n + 2).toLong() shl 16)
    }
}
