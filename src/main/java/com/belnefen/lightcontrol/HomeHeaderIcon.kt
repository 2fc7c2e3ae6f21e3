package com.belnefen.lightcontrol

/**
 * The home header's icons.
 */
internal enum class HomeHeaderIcon { More, Bell, Edit }
