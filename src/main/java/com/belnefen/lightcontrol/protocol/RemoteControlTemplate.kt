package com.belnefen.lightcontrol.protocol

/**
 * Control template of a catalog protocol: template type, defaults and command/effect codes.
 */
data class RemoteControlTemplate(
    val type: String,
    val templateRef: String? = null,
    val defaults: Map<String, String> = emptyMap(),
    val commands: Map<String, Int> = emptyMap(),
    val effects: Map<String, Int> = emptyMap(),
)
