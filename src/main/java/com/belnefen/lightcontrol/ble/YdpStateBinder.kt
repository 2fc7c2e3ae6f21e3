/*
 * Collects a YdpSession's state flow for one address and suspends for as long as that collection
 * runs.
 */
package com.belnefen.lightcontrol.ble

import com.belnefen.lightcontrol.ydp.YdpSession

internal class YdpStateBinder(
    private val controller: NativeLightBleController,
    private val address: String,
    private val session: YdpSession,
) {
    suspend fun bind() {
        session.state.collect(
            YdpStateCollector(controller, address, session),
        )
    }
}
