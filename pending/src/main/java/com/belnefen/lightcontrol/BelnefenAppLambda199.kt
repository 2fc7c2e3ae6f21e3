/*
 * Captures a nullable Boolean state, a protocol sync repository, the BLE controller, the protocol
 * catalog store, a Handler and two more nullable states, and turns them into a no-argument action.
 * Each invoke forwards these same objects to BelnefenAppLambdaHost.lambda199 and returns nothing.
 * Any result therefore shows up only through the states and services it was given. create builds
 * the same object as the constructor.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.protocol.ProtocolSyncRepository
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogStore

class BelnefenAppLambda199(
    private val state: MutableState<Boolean?>,
    private val repository: ProtocolSyncRepository,
    private val controller: NativeLightBleController,
    private val store: LightProtocolCatalogStore,
    private val handler: Handler,
    private val state2: MutableState<String?>,
    private val state3: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // state2 and state3 differ in type (String? versus Int?), so mixing them up fails to
        // compile.
        BelnefenAppLambdaHost.lambda199(
            state = state,
            repository = repository,
            controller = controller,
            store = store,
            handler = handler,
            state2 = state2,
            state3 = state3,
        )
    }

    companion object {
        fun create(
            state: MutableState<Boolean?>,
            repository: ProtocolSyncRepository,
            controller: NativeLightBleController,
            store: LightProtocolCatalogStore,
            handler: Handler,
            state2: MutableState<String?>,
            state3: MutableState<Int?>,
        ): BelnefenAppLambda199 {
            return BelnefenAppLambda199(
                state = state,
                repository = repository,
                controller = controller,
                store = store,
                handler = handler,
                state2 = state2,
                state3 = state3,
            )
        }
    }
}
