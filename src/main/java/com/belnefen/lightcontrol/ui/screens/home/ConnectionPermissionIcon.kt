package com.belnefen.lightcontrol.ui.screens.home

/**
 * File-private, so only code in this file can use these constants.
 */
private enum class ConnectionPermissionIcon {
    Bluetooth,
    Network,
    Mic,
    Photo,
    Camera,
    Info
}
