package com.belnefen.lightcontrol.ble

/** Steps of one light's connection, in the order NativeLightBleController reports them. */
enum class LightBleConnectionState {
    CONNECTING,
    DISCOVERING_SERVICES,
    INITIALIZING,
    READY,
    DISCONNECTING,
    DISCONNECTED,
    FAILED,
}
