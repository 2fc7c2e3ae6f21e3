/*
 * Holds the stage frame's center in root dp, plus its base and layout scale factors.
 */
package com.belnefen.lightcontrol

import androidx.compose.ui.geometry.Offset

data class HomeStickGeometry(val center: Offset, val baseScale: Float, val layoutScale: Float)
