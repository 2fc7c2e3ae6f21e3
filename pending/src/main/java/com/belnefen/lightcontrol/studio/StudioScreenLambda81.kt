/*
 * Packs the arguments of launchImportFlow into a no-argument action. The work state, transport,
 * store, four state holders, two activity result launchers and a coroutine scope are captured at
 * construction and forwarded in a fixed order on each invoke. The launchers share the type
 * ManagedActivityResultLauncher<*, *> and the states share MutableState<*>. Only the order of
 * launcher and launcher1, and of state through state3, tells the callee which value plays which
 * role.
 */
package com.belnefen.lightcontrol.studio

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** `StudioScreen` 中 lambda 的函数对象。 */
internal class StudioScreenLambda81(
    val workState: StudioWorkState,
    val transport: StudioTransport,
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val store: StudioStore,
    val launcher: ManagedActivityResultLauncher<*, *>,
    val launcher1: ManagedActivityResultLauncher<*, *>,
    val scope: CoroutineScope,
    val state3: MutableState<*>,
) : Function0<Unit?> {
    /**
     * Whatever launchImportFlow returns, null included, is passed back as the Unit? result.
     */
    override fun invoke() = launchImportFlow(
        workState,
        transport,
        state,
        state1,
        state2,
        store,
        launcher,
        launcher1,
        scope,
        state3,
    )

    companion object {
        fun create(
            workState: StudioWorkState,
            transport: StudioTransport,
            state: MutableState<*>,
            state1: MutableState<*>,
            state2: MutableState<*>,
            store: StudioStore,
            launcher: ManagedActivityResultLauncher<*, *>,
            launcher1: ManagedActivityResultLauncher<*, *>,
            scope: CoroutineScope,
            state3: MutableState<*>,
        ): StudioScreenLambda81 = StudioScreenLambda81(
            workState,
            transport,
            state,
            state1,
            state2,
            store,
            launcher,
            launcher1,
            scope,
            state3,
        )
    }
}
