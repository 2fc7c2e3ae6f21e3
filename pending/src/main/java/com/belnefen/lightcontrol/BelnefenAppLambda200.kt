/*
 * Holds an int state, the content repository, a Handler, a Context and three nullable states, and
 * exposes them as a no-argument action. Every call forwards them unchanged to
 * BelnefenAppLambdaHost.lambda200. Apart from that call, the object does no work and keeps no
 * state of its own. create is an alias for the constructor.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.data.content.ContentRepository

class BelnefenAppLambda200(
    private val intState: MutableIntState,
    private val state: MutableState<String?>,
    private val repository: ContentRepository,
    private val handler: Handler,
    private val context: Context,
    private val state2: MutableState<Int?>,
    private val state3: MutableState<ContentQuickSyncResult?>,
) : () -> Unit {
    override fun invoke() {
        // Only state3 carries a ContentQuickSyncResult; the other states are String?, Int? and an
        // int holder, so every argument here has a distinct type.
        BelnefenAppLambdaHost.lambda200(
            intState = intState,
            state = state,
            repository = repository,
            handler = handler,
            context = context,
            state2 = state2,
            state3 = state3,
        )
    }

    companion object {
        fun create(
            intState: MutableIntState,
            state: MutableState<String?>,
            repository: ContentRepository,
            handler: Handler,
            context: Context,
            state2: MutableState<Int?>,
            state3: MutableState<ContentQuickSyncResult?>,
        ): BelnefenAppLambda200 {
            return BelnefenAppLambda200(
                intState = intState,
                state = state,
                repository = repository,
                handler = handler,
                context = context,
                state2 = state2,
                state3 = state3,
            )
        }
    }
}
