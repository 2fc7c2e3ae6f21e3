package com.belnefen.lightcontrol.ble

/** A Bluetooth scan as the transmitter screen shows it. */
enum class BleScanState { Idle, Scanning, Failed, Unsupported }
