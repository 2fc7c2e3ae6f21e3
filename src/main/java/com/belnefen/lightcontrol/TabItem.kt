package com.belnefen.lightcontrol

/**
 * Pairing of a tab title with its BottomTabIcon; equality covers both.
 */
internal data class TabItem(val title: String, val icon: BottomTabIcon)
