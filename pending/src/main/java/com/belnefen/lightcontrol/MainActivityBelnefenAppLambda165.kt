/*
 * Adapts a one-argument callback to lambda165 by capturing a flag, a realtime session, a
 * light-follow coordinator, auth and party repositories, eleven MutableState holders, one
 * MutableIntState and a Handler. The caller supplies only the argument at call time; invoke casts
 * it to PartyRoomSummary and appends it after all the captured values. create and the constructor
 * take the same list in the same order, and nothing is computed until invoke runs.
 */
package com.belnefen.lightcontrol

import android.os.Handler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRepository

class MainActivityBelnefenAppLambda165(
    val z: Boolean,
    val session: PartyRealtimeSession,
    val coordinator: PartyLightFollowCoordinator,
    val repository: DefaultAuthRepository,
    val repository1: PartyRepository,
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableIntState,
    val handler: Handler,
    val state8: MutableState<*>,
    val state9: MutableState<*>,
    val state10: MutableState<*>,
    val state11: MutableState<*>
) : (Any?) -> Any? {
    /**
     * p1 is cast with as, not as?, so any argument that is not a PartyRoomSummary makes invoke
     * throw before lambda165 is reached; a null p1 also throws, since the cast target is
     * non-nullable.
     */
    override fun invoke(p1: Any?): Any? {
        return lambda165(z,session,coordinator,repository,repository1,state,state1,state2,state3,state4,state5,state6,state7,handler,state8,state9,state10,state11,p1 as PartyRoomSummary,)
    }

    companion object {
        /**
         * Takes the eighteen captured values in constructor order and returns a new instance; the
         * room summary is not among them because it arrives with each call.
         */
        @JvmStatic
        fun create(
            z: Boolean,
            session: PartyRealtimeSession,
            coordinator: PartyLightFollowCoordinator,
            repository: DefaultAuthRepository,
            repository1: PartyRepository,
            state: MutableState<*>,
            state1: MutableState<*>,
            state2: MutableState<*>,
            state3: MutableState<*>,
            state4: MutableState<*>,
            state5: MutableState<*>,
            state6: MutableState<*>,
            state7: MutableIntState,
            handler: Handler,
            state8: MutableState<*>,
            state9: MutableState<*>,
            state10: MutableState<*>,
            state11: MutableState<*>
        ): MainActivityBelnefenAppLambda165 {
            return MainActivityBelnefenAppLambda165(z,session,coordinator,repository,repository1,state,state1,state2,state3,state4,state5,state6,state7,handler,state8,state9,state10,state11,)
        }
    }
}
