package com.belnefen.lightcontrol

/**
 * Icon, title and action for one service row of the Profile tab.
 */
internal data class MineServiceEntry(val icon: MineIcon, val title: String, val onClick: () -> Unit)
