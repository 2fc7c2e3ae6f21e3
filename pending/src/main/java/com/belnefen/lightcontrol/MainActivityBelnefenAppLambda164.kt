/*
 * Holds a flag, two repositories, several Compose state holders, an integer state and an Android
 * Handler, and exposes them as a no-argument function. Nothing runs at construction; each invoke
 * passes the captured values unchanged to lambda164 and returns its result, so the same instance
 * can be reused as a callback.
 */
package com.belnefen.lightcontrol

import android.os.Handler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyRepository

class MainActivityBelnefenAppLambda164(
    val z: Boolean,
    val repository: DefaultAuthRepository,
    val repository1: PartyRepository,
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableIntState,
    val handler: Handler,
    val state4: MutableState<*>,
    val state5: MutableState<*>
) : () -> Any? {
    /**
     * Six MutableState fields share one wildcard type, so the compiler cannot catch a reordering
     * here; keep the order matching lambda164's parameters.
     */
    override fun invoke(): Any? {
        return lambda164(z,repository,repository1,state,state1,state2,state3,handler,state4,state5,)
    }

    companion object {
        /**
         * JvmStatic lets Java callers reach create as a static method on the class; it simply
         * calls the constructor with the same arguments.
         */
        @JvmStatic
        fun create(
            z: Boolean,
            repository: DefaultAuthRepository,
            repository1: PartyRepository,
            state: MutableState<*>,
            state1: MutableState<*>,
            state2: MutableState<*>,
            state3: MutableIntState,
            handler: Handler,
            state4: MutableState<*>,
            state5: MutableState<*>
        ): MainActivityBelnefenAppLambda164 {
            return MainActivityBelnefenAppLambda164(z,repository,repository1,state,state1,state2,state3,handler,state4,state5,)
        }
    }
}
