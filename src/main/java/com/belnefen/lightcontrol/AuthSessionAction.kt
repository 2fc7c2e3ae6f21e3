/*
 * Bundles an auth repository, a session store, a party session, a follow coordinator, a Handler, a
 * Context and a set of Compose states into one no-argument function object. Calling it forwards
 * every captured value, in declaration order, to BelnefenAppContent.onAuthSessionAction and
 * returns that call's result. The static create factory only calls the constructor, and @JvmField
 * exposes each value as a public field with no getter. The object keeps nothing beyond these
 * references, so each call sees whatever the states hold at that moment.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession

class AuthSessionAction(
    @JvmField val authRepository: DefaultAuthRepository,
    @JvmField val state1: MutableState<*>,
    @JvmField val state2: MutableState<*>,
    @JvmField val handler: Handler,
    @JvmField val sessionStore: SharedPreferencesAuthSessionStore,
    @JvmField val context: Context,
    @JvmField val partySession: PartyRealtimeSession,
    @JvmField val followCoordinator: PartyLightFollowCoordinator,
    @JvmField val state3: MutableState<*>,
    @JvmField val state4: MutableState<*>,
    @JvmField val state5: MutableState<*>,
    @JvmField val state6: MutableState<*>,
    @JvmField val state7: MutableState<*>,
    @JvmField val state8: MutableState<*>,
    @JvmField val state9: MutableState<*>,
    @JvmField val intState: MutableIntState,
    @JvmField val state10: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        // intState sits between state9 and state10 here, as in the constructor, and because the
        // numbered names carry no meaning, position alone ties each state to its handler
        // parameter.
        return BelnefenAppContent.onAuthSessionAction(authRepository, state1, state2, handler, sessionStore,
            context, partySession, followCoordinator, state3, state4, state5, state6, state7, state8, state9,
            intState, state10)
    }

    companion object {
        @JvmStatic
        fun create(
            authRepository: DefaultAuthRepository,
            state1: MutableState<*>,
            state2: MutableState<*>,
            handler: Handler,
            sessionStore: SharedPreferencesAuthSessionStore,
            context: Context,
            partySession: PartyRealtimeSession,
            followCoordinator: PartyLightFollowCoordinator,
            state3: MutableState<*>,
            state4: MutableState<*>,
            state5: MutableState<*>,
            state6: MutableState<*>,
            state7: MutableState<*>,
            state8: MutableState<*>,
            state9: MutableState<*>,
            intState: MutableIntState,
            state10: MutableState<*>,
        ): AuthSessionAction {
            return AuthSessionAction(authRepository, state1, state2, handler, sessionStore, context, partySession,
                followCoordinator, state3, state4, state5, state6, state7, state8, state9, intState, state10)
        }
    }
}
