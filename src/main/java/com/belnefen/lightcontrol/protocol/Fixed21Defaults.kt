/*
 * Holds the default header, colour, music and checksum parameters for one frame format as plain
 * Ints and Int lists. The values can also be built from a RemoteControlTemplate, which is asked
 * for each value by key with the constructor default passed as the fallback. No range or length
 * checks are applied to any value.
 */
package com.belnefen.lightcontrol.protocol

/**
 * Every property has a default, so Fixed21Defaults() gives the same numbers that from passes as
 * fallbacks; lists keep whatever length they are given (three entries for primary and secondary,
 * four for music by default).
 */
internal data class Fixed21Defaults(
    val magic: Int = 0x59,
    val version: Int = 0x01,
    val activityId: Int = 0x07,
    val groupMask: Int = 0x01,
    val brightness: Int = 0xff,
    val speed: Int = 0x78,
    val primary: List<Int> = listOf(0xff, 0xff, 0xff),
    val secondary: List<Int> = listOf(0x00, 0x00, 0x00),
    val music: List<Int> = listOf(0x00, 0x00, 0x00, 0x00),
    val beatIndex: Int = 0x00,
    val flags: Int = 0x00,
    val checksumSeed: Int = 0xa7,
    val checksumStart: Int = 0,
    val checksumEnd: Int = 19,
    val checksumOutputIndex: Int = 20,
    val checksumRotateLeftBits: Int = 1,
) {
    companion object {
        /**
         * Keys match the property names except activityId, which is read under "activityID"; a new
         * property needs both a constructor default and a matching entry here with the same
         * fallback, or the two default sets drift apart.
         */
        fun from(template: RemoteControlTemplate): Fixed21Defaults {
            return Fixed21Defaults(
                magic = template.intDefault("magic", 0x59),
                version = template.intDefault("version", 0x01),
                activityId = template.intDefault("activityID", 0x07),
                groupMask = template.intDefault("groupMask", 0x01),
                brightness = template.intDefault("brightness", 0xff),
                speed = template.intDefault("speed", 0x78),
                primary = template.intListDefault("primary", listOf(0xff, 0xff, 0xff)),
                secondary = template.intListDefault("secondary", listOf(0x00, 0x00, 0x00)),
                music = template.intListDefault("music", listOf(0x00, 0x00, 0x00, 0x00)),
                beatIndex = template.intDefault("beatIndex", 0x00),
                flags = template.intDefault("flags", 0x00),
                checksumSeed = template.intDefault("checksumSeed", 0xa7),
                checksumStart = template.intDefault("checksumStart", 0),
                checksumEnd = template.intDefault("checksumEnd", 19),
                checksumOutputIndex = template.intDefault("checksumOutputIndex", 20),
                checksumRotateLeftBits = template.intDefault("checksumRotateLeftBits", 1),
            )
        }
    }
}
