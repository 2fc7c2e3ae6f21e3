package com.belnefen.lightcontrol

import com.belnefen.lightcontrol.protocol.A3DeviceDetails
import com.belnefen.lightcontrol.protocol.A3Identity
import com.belnefen.lightcontrol.protocol.A3Operation
import com.belnefen.lightcontrol.protocol.A3Query
import com.belnefen.lightcontrol.protocol.A3Status

/** State and actions for one selected A3 device, as handed to the UI. */
data class A3UiControl(
    val address: String,
    val name: String,
    val status: A3Status?,
    val identity: A3Identity?,
    val details: A3DeviceDetails,
    val sessionToken: Long,
    val send: (A3Operation) -> Boolean,
    val refresh: () -> Boolean,
    val read: (A3Query) -> Boolean,
    val beginPhone: () -> Unit
) {
    /** True once the identity is known and a session token has been assigned. */
    val supportsIndependentPoints: Boolean get() = identity != null && sessionToken > 0
    /** Includes the session token so a new session yields a different key. */
    val sessionKey: String get() = "$address:$sessionToken"
}
