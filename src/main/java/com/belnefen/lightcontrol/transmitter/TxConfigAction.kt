/*
 * Holds an action's id and key strings, plus an optional color.
 */
package com.belnefen.lightcontrol.transmitter

data class TxConfigAction(
    val id: String,
    val key: String,
    val color: String?
)
