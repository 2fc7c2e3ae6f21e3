/*
 * Converts between byte arrays and lowercase hex text; parsing tolerates spaces, colons and dashes
 * between digits.
 */
package com.belnefen.lightcontrol.protocol

fun String.normalizedHex(): String =
    replace(" ", "")
        .replace(":", "")
        .replace("-", "")
        .trim()

fun ByteArray.toHex(): String =
    joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xFF)
    }

fun hexToBytes(hex: String): ByteArray {
    val clean = hex.normalizedHex()
    require(clean.length % 2 == 0) { "Hex string must have an even length." }
    // Example: "0a:ff" becomes "0aff", then bytes 0x0A and 0xFF; a non-hex digit throws.
    return ByteArray(clean.length / 2) { index ->
        clean.substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
}
