/*
 * Labelled click handler with an enabled flag; contentDescription defaults to the label.
 */
package com.belnefen.lightcontrol

internal data class DeviceManagementAction(
    val label: String,
    val onClick: () -> Unit,
    val enabled: Boolean,
    val tag: String? = null,
    val contentDescription: String = label,
)
