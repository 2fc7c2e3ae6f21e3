/*
 * Pairs a stick placement with a callback that receives its geometry.
 */
package com.belnefen.lightcontrol

data class HomeStickPreview(
    val placement: HomeStickPlacement,
    val onGeometry: (HomeStickGeometry) -> Unit,
)
