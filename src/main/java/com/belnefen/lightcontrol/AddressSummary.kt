/*
 * Address record with an id and a flag marking it as the default.
 */
package com.belnefen.lightcontrol

internal data class AddressSummary(
    val id: String,
    val receiver: String,
    val phone: String,
    val region: String,
    val detail: String,
    val isDefault: Boolean,
)
