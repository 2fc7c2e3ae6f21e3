/*
 * Bundles two Compose state holders with an auth repository, a light-follow coordinator and a
 * realtime session into a no-argument callable. Construction, directly or through create, only
 * stores the references; the work happens when invoke forwards all five, in constructor order, to
 * lambda160.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession

class MainActivityBelnefenAppLambda160(
    val state: MutableState<*>,
    val repository: DefaultAuthRepository,
    val coordinator: PartyLightFollowCoordinator,
    val session: PartyRealtimeSession,
    val state1: MutableState<*>
) : () -> Any? {
    /**
     * The argument order must match lambda160's parameter list; state and state1 share a type, so
     * swapping them would still compile.
     */
    override fun invoke(): Any? {
        return lambda160(state,repository,coordinator,session,state1,)
    }

    companion object {
        @JvmStatic
        fun create(
            state: MutableState<*>,
            repository: DefaultAuthRepository,
            coordinator: PartyLightFollowCoordinator,
            session: PartyRealtimeSession,
            state1: MutableState<*>
        ): MainActivityBelnefenAppLambda160 {
            return MainActivityBelnefenAppLambda160(state,repository,coordinator,session,state1,)
        }
    }
}
