/*
 * Holds a remembered device, its local store, a snapshot list and two state holders, and forwards
 * them with a nickname string to MainActivityBelnefenAppDispatch.callback114 each time it is
 * called.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.belnefen.lightcontrol.devices.DeviceLocalStore
import com.belnefen.lightcontrol.devices.RememberedDevice

class BelnefenAppCallback114(
    val device: RememberedDevice,
    val store: DeviceLocalStore,
    val list: SnapshotStateList<*>,
    val stateA: MutableState<*>,
    val stateB: MutableState<*>,
) : (String) -> Any? {
    /**
     * stateA and stateB share one type, so swapping them here would still compile but would hand
     * each state to the other's parameter.
     */
    override fun invoke(nickname: String): Any? = MainActivityBelnefenAppDispatch.callback114(device, store, list, stateA, stateB, nickname)

    companion object {
        @JvmStatic
        fun create(
            device: RememberedDevice,
            store: DeviceLocalStore,
            list: SnapshotStateList<*>,
            stateA: MutableState<*>,
            stateB: MutableState<*>,
        ): BelnefenAppCallback114 = BelnefenAppCallback114(device, store, list, stateA, stateB)
    }
}
