package com.belnefen.lightcontrol.protocol

/**
 * Readbacks an A3 device answers: its output state and each stored setting. A3Session sends these
 * payloads as query frames (command 10) and A3SettingsPayload.parse files each reply under one.
 */
enum class A3Query {
    STATE,
    LAYOUT,
    TIMERS,
    MICROPHONE,
    REMOTE,
    CLOCK;

    fun payload(): ByteArray = when (this) {
        STATE -> A3Payload.queryState()
        LAYOUT -> A3Payload.queryLayout()
        TIMERS -> A3Payload.checked(listOf(0x22, 0x2A, 0x2B, 0x0F))
        MICROPHONE -> A3Payload.checked(listOf(0x73, 0x8A, 0x8B))
        REMOTE -> A3Payload.checked(listOf(0x2B, 0x2C, 0x2D))
        CLOCK -> A3Payload.checked(listOf(0x11, 0x1A, 0x1B, 0x0F))
    }
}
