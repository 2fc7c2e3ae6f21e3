package com.belnefen.lightcontrol

/**
 * Data class equality and copy() cover all five String fields.
 */
internal data class OrderSummary(
    val id: String,
    val status: String,
    val addressId: String,
    val receiver: String,
    val addressDetail: String
)
