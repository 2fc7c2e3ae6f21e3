/*
 * Copies each YdpState from a session into controller.ydpMutable under its address. It only does
 * so while that exact session is still the one registered for the address, so a replaced session's
 * states are dropped.
 */
package com.belnefen.lightcontrol.ble

import com.belnefen.lightcontrol.ydp.YdpSession
import com.belnefen.lightcontrol.ydp.YdpState
import kotlinx.coroutines.flow.FlowCollector

internal class YdpStateCollector(
    private val controller: NativeLightBleController,
    private val address: String,
    private val session: YdpSession,
) : FlowCollector<YdpState> {
    override suspend fun emit(value: YdpState) {
        if (controller.ydpSessions[address] === session)
            // Adding the pair builds a new map with this address's entry replaced, and that new
            // map is assigned.
            controller.ydpMutable.value = controller.ydpMutable.value + (address to value)
    }
}
