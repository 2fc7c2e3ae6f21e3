/*
 * Declares the built-in light profiles as a fixed list of LightProtocolProfile values. Each entry
 * gives ids, a label, a light mode, service and write UUIDs, name prefixes and identify rules,
 * plus optional handshake, notify, write type, manufacturer id and write interval settings.
 */
package com.belnefen.lightcontrol.protocol

import java.util.UUID

/**
 * 内置灯具协议规则。这里只声明纯数据。
 */
object BuiltInLightProtocolCatalog {
    /**
     * The binmusic_md and believe entries match BinMusicHandshake, so their static handshake is
     * used only when no name-derived one is available. Rule types are plain strings, so a misspelt
     * type is not caught at compile time. Entries written positionally, such as the last one,
     * depend on the constructor's parameter order. Reordering LightProtocolProfile's parameters
     * would shift those lists into other fields with no compile error wherever the types agree.
     */
    val profiles = listOf(
        LightProtocolProfile(
            key = "binmusic_md",
            commandKey = "binmusic_md",
            label = "",
            lightMode = LightMode.SINGLE,
            serviceUuid = uuid(""),
            writeCharacteristics = listOf(uuid("")),
            prefixes = listOf("", "", "", "", "", ""),
            identifyRules = listOf(
                LightIdentifyRule("namePrefix", ""),
                LightIdentifyRule("namePrefix", ""),
                LightIdentifyRule("namePrefix", ""),
                LightIdentifyRule("namePrefix", ""),
                LightIdentifyRule("namePrefix", ""),
                LightIdentifyRule("namePrefix", ""),
                LightIdentifyRule("nameRegex", ""),
                LightIdentifyRule("nameRegex", ""),
                LightIdentifyRule("nameNotContains", "000000000000"),
            ),
            handshake = hexToBytes(""),
        ),
        LightProtocolProfile(
            key = "",
            commandKey = "",
            label = "",
            lightMode = LightMode.SINGLE,
            serviceUuid = uuid(""),
            writeCharacteristics = listOf(uuid("")),
            prefixes = listOf(""),
            identifyRules = listOf(LightIdentifyRule("namePrefix", "")),
        ),
        LightProtocolProfile("lumaband", "lumaband", "LumaBand / 光缎", LightMode.SWITCHABLE, uuid(""), writeCharacteristics = listOf(uuid("")), prefixes = listOf(""), identifyRules = listOf(LightIdentifyRule("namePrefix", ""))),
        LightProtocolProfile("believe", "believe", "Believe / MD", LightMode.SINGLE, uuid(""), writeCharacteristics = listOf(uuid("")), prefixes = listOf(""), identifyRules = listOf(LightIdentifyRule("namePrefix", "")), handshake = hexToBytes("")),
        LightProtocolProfile(
            key = "",
            commandKey = "",
            label = "",
            lightMode = LightMode.SINGLE,
            serviceUuid = uuid(""),
            writeCharacteristics = listOf(uuid("")),
            prefixes = listOf("", "", ""),
            deviceNamePrefixAliases = listOf("", ""),
            identifyRules = listOf(
                LightIdentifyRule("namePrefix", ""),
                LightIdentifyRule("namePrefix", ""),
                LightIdentifyRule("namePrefix", ""),
                LightIdentifyRule("nameContains", ""),
                LightIdentifyRule("nameContains", ""),
            ),
            notifyEnabled = true,
            writeType = LightWriteType.WITH_RESPONSE,
        ),
        LightProtocolProfile("ledble", "ledble", "LEDBLE", LightMode.SINGLE, uuid(""), writeCharacteristics = listOf(uuid("")), prefixes = listOf("LEDBLE-01", "LEDBLE"), identifyRules = listOf(LightIdentifyRule("namePrefix", "LEDBLE-01"), LightIdentifyRule("namePrefix", "LEDBLE")), advertisedManufacturerIds = listOf(hexToBytes(""), hexToBytes("")), writeIntervalMs = 120L),
        LightProtocolProfile("zengge", "zengge", "LEDnet / Zengge", LightMode.SWITCHABLE, uuid(""), writeCharacteristics = listOf(uuid(""), uuid("")), prefixes = listOf("LEDnet"), deviceNamePrefixAliases = listOf(""), identifyRules = listOf(LightIdentifyRule("namePrefix", "LEDnet"), LightIdentifyRule("nameContains", ""))),
        LightProtocolProfile("", "", "", LightMode.SINGLE, uuid(""), listOf(uuid("")), listOf(uuid("")), listOf("ZYX LIGHT"), listOf(""), listOf(LightIdentifyRule("namePrefix", "ZYX LIGHT"), LightIdentifyRule("nameContains", ""), LightIdentifyRule("serviceUuid", ""))),
    )

    /**
     * UUID.fromString throws IllegalArgumentException on malformed text. Because profiles is built
     * while the object initializes, that error surfaces the first time the catalog is accessed.
     */
    private fun uuid(value: String): UUID = UUID.fromString(value)
}
