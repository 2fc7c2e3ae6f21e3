/*
 * Holds a card's size, scale and feature height, with ratio as width over height.
 */
package com.belnefen.lightcontrol.ui.screens.home

data class HomeCardLayout(
    val width: Float,
    val height: Float,
    val scale: Float,
    val featureHeight: Float
) {
    val ratio: Float get() = width / height
}
