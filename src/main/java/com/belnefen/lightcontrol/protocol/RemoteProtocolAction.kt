/*
 * Holds a remote action request: five nullable identifiers plus params that default to an empty
 * map.
 */
package com.belnefen.lightcontrol.protocol

data class RemoteProtocolAction(
    val actionKey: String?,
    val commandKey: String?,
    val templateRef: String?,
    val commandId: String?,
    val effectId: Int?,
    val params: Map<String, String> = emptyMap(),
)
