/*
 * Resets the session when a snapshot loses its identity while a device is shown and no local API
 * is set.
 */
package com.belnefen.lightcontrol.transmitter

import kotlinx.coroutines.flow.FlowCollector

internal class TxStateCollector(
    private val owner: TxSession
) : FlowCollector<TxBleSnapshot> {
    override suspend fun emit(value: TxBleSnapshot) {
            if (owner.local == null && owner.state.value.device != null && value.identity == null) {
                // Bumping both counters ends any offerControl loop started earlier.
                owner.session += 1
                owner.controlGeneration += 1
                owner.pending = null
                owner.state.value = TxSessionState(status = value.status)
            }
        }
}
