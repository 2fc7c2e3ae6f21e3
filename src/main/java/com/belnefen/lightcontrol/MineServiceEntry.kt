package com.belnefen.lightcontrol

/**
 * Icon, title and action for one service row; file-private.
 */
private data class MineServiceEntry(val icon: MineIcon, val title: String, val onClick: () -> Unit)
