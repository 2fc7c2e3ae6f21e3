/*
 * Describes a catalog revision, its no-change flag and the paths to its full and delta data.
 */
package com.belnefen.lightcontrol.protocol

data class LightProtocolCatalogManifest(
    val revision: String,
    val noChange: Boolean,
    val catalogPath: String,
    val deltaPath: String
)
