/*
 * Names the four possible results of applying a protocol catalog.
 */
package com.belnefen.lightcontrol

enum class ProtocolCatalogApplyOutcome {
    CatalogApplied,
    AlreadyCurrent,
    LegacyProfileFallback,
    Failed,
}
