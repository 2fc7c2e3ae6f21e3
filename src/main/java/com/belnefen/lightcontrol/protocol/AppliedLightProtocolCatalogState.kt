/*
 * Holds the applied profiles with counts of effects and tombstones.
 */
package com.belnefen.lightcontrol.protocol

data class AppliedLightProtocolCatalogState(val profiles:List<LightProtocolProfile>,val effectCount:Int,val protocolTombstoneCount:Int,val effectTombstoneCount:Int)
