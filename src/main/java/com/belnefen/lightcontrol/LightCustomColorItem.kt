/*
 * Holds one custom color with an id, a display name and a hex string.
 */
package com.belnefen.lightcontrol

data class LightCustomColorItem(
    val id: String,
    val name: String,
    val hex: String,
)
