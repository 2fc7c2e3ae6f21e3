/*
 * Holds a color entry's name, color and key as plain strings.
 */
package com.belnefen.lightcontrol.transmitter

data class TxConfigColor(
    val name: String,
    val color: String,
    val key: String
)
