package com.belnefen.lightcontrol

/**
 * File-private pairing of a tab title with its BottomTabIcon; equality covers both.
 */
private data class TabItem(val title: String, val icon: BottomTabIcon)
