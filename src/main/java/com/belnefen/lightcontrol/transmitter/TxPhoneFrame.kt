/*
 * Holds one effect step: a hex colour, its brightness and its duration.
 */
package com.belnefen.lightcontrol.transmitter

data class TxPhoneFrame(
    val color: String,
    val brightness: Double,
    val duration: Double,
)
