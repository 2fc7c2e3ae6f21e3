/*
 * Holds a current dBm level, the selectable levels and a ready flag.
 */
package com.belnefen.lightcontrol.transmitter

data class TxPower(
    val dbm: Int,
    val available: List<Int>,
    val ready: Boolean,
)
