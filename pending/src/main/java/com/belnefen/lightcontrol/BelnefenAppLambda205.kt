/*
 * Ties one RememberedDevice to the services and UI state that act on it, producing a no-argument
 * action for BelnefenAppLambdaHost.lambda205. It forwards the device, a Context, the BLE
 * controller, the SnapshotStateList of BelnefenScene, the auth and account repositories, the
 * device store, a Handler and five state holders. The device is fixed at construction, so an
 * action built for one device keeps passing that same object on every call. A different device
 * needs a new instance from create. destinations is a SnapshotStateList, so Compose observes
 * changes made to it like any other state write.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.devices.DeviceLocalStore
import com.belnefen.lightcontrol.devices.RememberedDevice

class BelnefenAppLambda205(
    private val device: RememberedDevice,
    private val context: Context,
    private val controller: NativeLightBleController,
    private val destinations: SnapshotStateList<BelnefenScene>,
    private val repository: DefaultAuthRepository,
    private val store: DeviceLocalStore,
    private val state: MutableState<List<RememberedDevice>>,
    private val state2: MutableState<List<RememberedDevice>>,
    private val state3: MutableState<NativePreviewResult?>,
    private val state4: MutableState<String?>,
    private val accountRepository: AccountRepository,
    private val handler: Handler,
    private val intState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // state and state2 are both MutableState<List<RememberedDevice>>, so swapping them would
        // compile; the named arguments are what keep them apart.
        BelnefenAppLambdaHost.lambda205(
            device = device,
            context = context,
            controller = controller,
            destinations = destinations,
            repository = repository,
            store = store,
            state = state,
            state2 = state2,
            state3 = state3,
            state4 = state4,
            accountRepository = accountRepository,
            handler = handler,
            intState = intState,
        )
    }

    companion object {
        fun create(
            device: RememberedDevice,
            context: Context,
            controller: NativeLightBleController,
            destinations: SnapshotStateList<BelnefenScene>,
            repository: DefaultAuthRepository,
            store: DeviceLocalStore,
            state: MutableState<List<RememberedDevice>>,
            state2: MutableState<List<RememberedDevice>>,
            state3: MutableState<NativePreviewResult?>,
            state4: MutableState<String?>,
            accountRepository: AccountRepository,
            handler: Handler,
            intState: MutableIntState,
        ): BelnefenAppLambda205 {
            return BelnefenAppLambda205(
                device = device,
                context = context,
                controller = controller,
                destinations = destinations,
                repository = repository,
                store = store,
                state = state,
                state2 = state2,
                state3 = state3,
                state4 = state4,
                accountRepository = accountRepository,
                handler = handler,
                intState = intState,
            )
        }
    }
}
