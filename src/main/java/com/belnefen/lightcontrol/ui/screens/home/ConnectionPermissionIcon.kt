package com.belnefen.lightcontrol.ui.screens.home

/**
 * The icons of the connection self-check rows.
 */
internal enum class ConnectionPermissionIcon {
    Bluetooth,
    Network,
    Mic,
    Photo,
    Camera,
    Info
}
