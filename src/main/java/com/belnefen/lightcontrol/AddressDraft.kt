/*
 * Data class of four address text fields, all defaulted, so construction needs no arguments.
 */
package com.belnefen.lightcontrol

internal data class AddressDraft(
    val receiver: String = "",
    val phone: String = "",
    val region: String = "",
    val detail: String = "",
)
