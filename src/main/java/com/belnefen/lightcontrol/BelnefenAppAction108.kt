/*
 * Captures a context, an auth repository, a party realtime session, a light-follow coordinator and
 * many Compose state holders, and exposes them as a no-argument function. Calling it forwards
 * every captured value, in declaration order, to MainActivityBelnefenAppDispatch.action108 and
 * returns that result unchanged. The holders themselves are stored, not their values, so the
 * dispatch sees whatever the states contain at call time rather than at construction. Nothing runs
 * when the object is built: all work happens in invoke, which may be called any number of times.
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
 * Of the 27 fields, counter is an integer state and stateC is read-only through its State type.
 * The remaining state fields are MutableState with a star projection, so nothing here checks which
 * value type each one holds. Keeping context in a field keeps it reachable for as long as this
 * object is referenced.
 */
class BelnefenAppAction108(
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
     * The argument list is positional, and most entries share the type MutableState<*>. Reordering
     * fields or arguments therefore still compiles but silently routes a state to the wrong
     * parameter of action108, so this list must track the dispatch signature one for one.
     */
    override fun invoke(): Any? = MainActivityBelnefenAppDispatch.action108(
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
     * create takes the same parameters in the same order as the constructor. A field added to the
     * class needs a matching parameter and constructor argument here, placed at the same position.
     */
    companion object {
        // JvmStatic lets Java call BelnefenAppAction108.create(...) without going through
        // Companion. It builds the same object the constructor would.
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
        ): BelnefenAppAction108 = BelnefenAppAction108(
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
