/*
 * Stores a context, an auth repository, a party realtime session, a light-follow coordinator and a
 * run of Compose state holders, and turns them into a no-argument function. Invoking it forwards
 * all of them, in the order they are declared, to MainActivityBelnefenAppDispatch.action110 and
 * returns that result as is. The state holders are kept by reference, so each call observes the
 * states' values at that moment, not at construction. The field set matches BelnefenAppAction108
 * and BelnefenAppAction109, and only the dispatch target differs.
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
 * Twenty-seven values are kept. counter is a MutableIntState, stateC can only be read through its
 * State type, and the other state fields are MutableState<*>, so the value type of each is
 * unchecked here. Keeping context in a field keeps it alive as long as this object is referenced.
 */
class BelnefenAppAction110(
    val context: Context,
    val repository: DefaultAuthRepository,
    val stateA: MutableState<*>,
    val counter: MutableIntState,
    val stateB: MutableState<*>,
    val stateC: State<*>,
    val session: PartyRealtimeSession,
    val coordinator: PartyLightFollowCoordinator,
    val stateD: MutableState<*>,
    val stateE: MutableState<*>,
    val stateF: MutableState<*>,
    val stateG: MutableState<*>,
    val stateH: MutableState<*>,
    val stateI: MutableState<*>,
    val stateJ: MutableState<*>,
    val stateK: MutableState<*>,
    val stateL: MutableState<*>,
    val stateM: MutableState<*>,
    val stateN: MutableState<*>,
    val stateO: MutableState<*>,
    val stateP: MutableState<*>,
    val stateQ: MutableState<*>,
    val stateR: MutableState<*>,
    val stateS: MutableState<*>,
    val stateT: MutableState<*>,
    val stateU: MutableState<*>,
    val stateV: MutableState<*>,
) : () -> Any? {
    /**
     * Nothing but position ties each argument to a parameter of action110. With so many
     * MutableState<*> entries, swapping two still type-checks but passes the wrong state, so the
     * order here must match the dispatch method's.
     */
    override fun invoke(): Any? = MainActivityBelnefenAppDispatch.action110(
        context,
        repository,
        stateA,
        counter,
        stateB,
        stateC,
        session,
        coordinator,
        stateD,
        stateE,
        stateF,
        stateG,
        stateH,
        stateI,
        stateJ,
        stateK,
        stateL,
        stateM,
        stateN,
        stateO,
        stateP,
        stateQ,
        stateR,
        stateS,
        stateT,
        stateU,
        stateV,
    )

    /**
     * The factory below repeats the constructor's parameter list exactly. Any field added, removed
     * or moved in the class must be mirrored in both its parameters and its constructor call.
     */
    companion object {
        // JvmStatic makes create callable from Java as BelnefenAppAction110.create(...). It gives
        // the same object as calling the constructor directly.
        @JvmStatic
        fun create(
            context: Context,
            repository: DefaultAuthRepository,
            stateA: MutableState<*>,
            counter: MutableIntState,
            stateB: MutableState<*>,
            stateC: State<*>,
            session: PartyRealtimeSession,
            coordinator: PartyLightFollowCoordinator,
            stateD: MutableState<*>,
            stateE: MutableState<*>,
            stateF: MutableState<*>,
            stateG: MutableState<*>,
            stateH: MutableState<*>,
            stateI: MutableState<*>,
            stateJ: MutableState<*>,
            stateK: MutableState<*>,
            stateL: MutableState<*>,
            stateM: MutableState<*>,
            stateN: MutableState<*>,
            stateO: MutableState<*>,
            stateP: MutableState<*>,
            stateQ: MutableState<*>,
            stateR: MutableState<*>,
            stateS: MutableState<*>,
            stateT: MutableState<*>,
            stateU: MutableState<*>,
            stateV: MutableState<*>,
        ): BelnefenAppAction110 = BelnefenAppAction110(
            context,
            repository,
            stateA,
            counter,
            stateB,
            stateC,
            session,
            coordinator,
            stateD,
            stateE,
            stateF,
            stateG,
            stateH,
            stateI,
            stateJ,
            stateK,
            stateL,
            stateM,
            stateN,
            stateO,
            stateP,
            stateQ,
            stateR,
            stateS,
            stateT,
            stateU,
            stateV,
        )
    }
}
