/*
 * Immutable record of one cloud device entry, whose identifiers default to empty.
 */
package com.belnefen.lightcontrol

internal data class AccountCloudDeviceItem(
    val id: String,
    val name: String,
    val status: String,
    val detail: String,
    val identifiers: List<String> = emptyList()
)
