package com.belnefen.lightcontrol

/**
 * Private to this file; data class equality and copy() cover all five String fields.
 */
private data class OrderSummary(
    val id: String,
    val status: String,
    val addressId: String,
    val receiver: String,
    val addressDetail: String
)
