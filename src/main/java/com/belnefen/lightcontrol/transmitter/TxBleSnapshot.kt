/*
 * Immutable BLE view state whose defaults describe an idle, unconnected scan with no devices or
 * identity.
 */
package com.belnefen.lightcontrol.transmitter

import com.belnefen.lightcontrol.ble.BleScanState

data class TxBleSnapshot(
    val devices: List<TxBleDevice> = emptyList(),
    val identity: TxIdentity? = null,
    val address: String? = null,
    val status: String = "尚未连接发射器",
    val state: BleScanState = BleScanState.Idle,
)
