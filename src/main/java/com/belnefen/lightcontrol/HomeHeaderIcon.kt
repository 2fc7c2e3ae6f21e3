package com.belnefen.lightcontrol

/**
 * File-private, so only this file can use these header icons.
 */
private enum class HomeHeaderIcon { More, Bell, Edit }
