/*
 * Pairs a status text and an outcome with the catalog, which may be null.
 */
package com.belnefen.lightcontrol

import com.belnefen.lightcontrol.protocol.LightProtocolCatalog

data class ProtocolCatalogApplySummary(
    val statusText: String,
    val catalog: LightProtocolCatalog?,
    val outcome: ProtocolCatalogApplyOutcome,
)
