/*
 * Stores a background URI with zoom and x, y offsets, which default to unscaled and unshifted.
 */
package com.belnefen.lightcontrol.ui.screens.home

import java.io.Serializable

data class HomeBackgroundAsset(
    val uri: String,
    val zoom: Float = 1f,
    val x: Float = 0f,
    val y: Float = 0f,
) : Serializable
