/*
 * Captures an Android Context, an auth repository, a realtime session, a light-follow coordinator
 * and twenty-three state holders, and presents them as one no-argument function. The holders are
 * mostly MutableState, with one MutableIntState and one read-only State among them. Invoking the
 * object passes every captured value, in constructor order, to lambda163 and returns whatever it
 * returns; create is a static path to the same constructor.
 */
package com.belnefen.lightcontrol

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession

/**
 * The Context is a strong field for as long as this object lives, so keeping an instance beyond
 * the component that created it also keeps that Context reachable.
 */
class MainActivityBelnefenAppLambda163(
    val context: Context,
    val repository: DefaultAuthRepository,
    val state: MutableState<*>,
    val state1: MutableIntState,
    val state2: MutableState<*>,
    val state3: State<*>,
    val session: PartyRealtimeSession,
    val coordinator: PartyLightFollowCoordinator,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: MutableState<*>,
    val state9: MutableState<*>,
    val state10: MutableState<*>,
    val state11: MutableState<*>,
    val state12: MutableState<*>,
    val state13: MutableState<*>,
    val state14: MutableState<*>,
    val state15: MutableState<*>,
    val state16: MutableState<*>,
    val state17: MutableState<*>,
    val state18: MutableState<*>,
    val state19: MutableState<*>,
    val state20: MutableState<*>,
    val state21: MutableState<*>,
    val state22: MutableState<*>
) : () -> Any? {
    /**
     * Twenty-one parameters share the MutableState<*> type, so an ordering mistake here would
     * compile silently; the sequence must line up one-for-one with lambda163's parameters, and
     * state3 reaches it only as a read-only State.
     */
    override fun invoke(): Any? {
        return lambda163(context,repository,state,state1,state2,state3,session,coordinator,state4,state5,state6,state7,state8,state9,state10,state11,state12,state13,state14,state15,state16,state17,state18,state19,state20,state21,state22,)
    }

    companion object {
        /**
         * Accepts the same twenty-seven arguments as the constructor, in the same order, and
         * returns a fresh instance; JvmStatic makes it callable from Java without going through
         * the companion.
         */
        @JvmStatic
        fun create(
            context: Context,
            repository: DefaultAuthRepository,
            state: MutableState<*>,
            state1: MutableIntState,
            state2: MutableState<*>,
            state3: State<*>,
            session: PartyRealtimeSession,
            coordinator: PartyLightFollowCoordinator,
            state4: MutableState<*>,
            state5: MutableState<*>,
            state6: MutableState<*>,
            state7: MutableState<*>,
            state8: MutableState<*>,
            state9: MutableState<*>,
            state10: MutableState<*>,
            state11: MutableState<*>,
            state12: MutableState<*>,
            state13: MutableState<*>,
            state14: MutableState<*>,
            state15: MutableState<*>,
            state16: MutableState<*>,
            state17: MutableState<*>,
            state18: MutableState<*>,
            state19: MutableState<*>,
            state20: MutableState<*>,
            state21: MutableState<*>,
            state22: MutableState<*>
        ): MainActivityBelnefenAppLambda163 {
            return MainActivityBelnefenAppLambda163(context,repository,state,state1,state2,state3,session,coordinator,state4,state5,state6,state7,state8,state9,state10,state11,state12,state13,state14,state15,state16,state17,state18,state19,state20,state21,state22,)
        }
    }
}
