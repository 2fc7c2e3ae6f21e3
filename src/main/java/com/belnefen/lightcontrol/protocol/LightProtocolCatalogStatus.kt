/*
 * Defines the three lifecycle states of a catalog entry and maps loosely written server status
 * text onto them.
 */
package com.belnefen.lightcontrol.protocol

enum class LightProtocolCatalogStatus {
    ACTIVE,
    DISABLED,
    REMOVED;

    val isOperational: Boolean get() = this == ACTIVE

    companion object {
        /**
         * Matching ignores case and surrounding spaces; unrecognised or missing text becomes
         * ACTIVE or DISABLED by enabledFallback, never REMOVED.
         */
        fun from(raw: String?, enabledFallback: Boolean = true): LightProtocolCatalogStatus = when (
            raw.orEmpty().trim().lowercase()
        ) {
            "active", "enabled", "ready" -> ACTIVE
            "disabled", "inactive" -> DISABLED
            "removed", "deleted", "delete", "tombstone" -> REMOVED
            else -> if (enabledFallback) ACTIVE else DISABLED
        }
    }
}
