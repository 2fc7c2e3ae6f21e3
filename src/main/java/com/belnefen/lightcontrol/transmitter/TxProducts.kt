/*
 * Lists, for each profile key, the device type keys it covers with an integer for each, plus the
 * effect names in the set of supported effects.
 */
package com.belnefen.lightcontrol.transmitter

object TxProducts {
    val profiles = mapOf(
        "JJ20" to mapOf("JJ20" to 7),
        "JJ20_DUAL" to mapOf("JJ20" to 7, "LJR" to 8, "XS" to 7, "RXQ" to 7),
        "XS" to mapOf("XS" to 7, "RXQ" to 7),
        "YRZ" to mapOf("YRZ" to 8),
        "ZS" to mapOf("ZS" to 5, "WSL" to 5, "ZJ" to 5),
    )

    val effects = setOf(
        "static", "rgb", "rgbwhitetest", "rainbow", "chase", "breath", "alternate",
        "strobe", "fastflash", "purplebreath", "purpleflow", "purplewave", "purplepulse",
    )
}
