/*
 * Packs a Context, an auth repository, a party realtime session, a follow coordinator, one
 * MutableIntState, one read-only State and twenty-one MutableState values into a single
 * no-argument function object. Each invoke hands all of them, in constructor order, to
 * BelnefenAppContent.onPartySessionAction and returns its result, so the object holds only
 * references and no logic of its own. The companion create gives Java code a static factory that
 * just calls the constructor.
 */
package com.belnefen.lightcontrol

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession

class PartySessionAction(
    @JvmField val context: Context,
    @JvmField val authRepository: DefaultAuthRepository,
    @JvmField val state1: MutableState<*>,
    @JvmField val intState: MutableIntState,
    @JvmField val state2: MutableState<*>,
    @JvmField val readOnlyState: State<*>,
    @JvmField val partySession: PartyRealtimeSession,
    @JvmField val followCoordinator: PartyLightFollowCoordinator,
    @JvmField val state3: MutableState<*>,
    @JvmField val state4: MutableState<*>,
    @JvmField val state5: MutableState<*>,
    @JvmField val state6: MutableState<*>,
    @JvmField val state7: MutableState<*>,
    @JvmField val state8: MutableState<*>,
    @JvmField val state9: MutableState<*>,
    @JvmField val state10: MutableState<*>,
    @JvmField val state11: MutableState<*>,
    @JvmField val state12: MutableState<*>,
    @JvmField val state13: MutableState<*>,
    @JvmField val state14: MutableState<*>,
    @JvmField val state15: MutableState<*>,
    @JvmField val state16: MutableState<*>,
    @JvmField val state17: MutableState<*>,
    @JvmField val state18: MutableState<*>,
    @JvmField val state19: MutableState<*>,
    @JvmField val state20: MutableState<*>,
    @JvmField val state21: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        // readOnlyState is typed State rather than MutableState, the only such value here, so this
        // object can only read it. intState and readOnlyState sit among state1, state2 and the
        // party objects rather than with the numbered states, so any reordering of the constructor
        // must be repeated in this call.
        return BelnefenAppContent.onPartySessionAction(context, authRepository, state1, intState, state2,
            readOnlyState, partySession, followCoordinator, state3, state4, state5, state6, state7, state8, state9,
            state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20,
            state21)
    }

    companion object {
        @JvmStatic
        fun create(
            context: Context,
            authRepository: DefaultAuthRepository,
            state1: MutableState<*>,
            intState: MutableIntState,
            state2: MutableState<*>,
            readOnlyState: State<*>,
            partySession: PartyRealtimeSession,
            followCoordinator: PartyLightFollowCoordinator,
            state3: MutableState<*>,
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
        ): PartySessionAction {
            // The field list, the create parameters and this call must stay in step, because
            // adding or moving a value in only one of them breaks the positional match.
            return PartySessionAction(context, authRepository, state1, intState, state2, readOnlyState,
                partySession, followCoordinator, state3, state4, state5, state6, state7, state8, state9, state10,
                state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21)
        }
    }
}
