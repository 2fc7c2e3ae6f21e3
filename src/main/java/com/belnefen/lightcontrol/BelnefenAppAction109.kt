/*
 * Holds the same 27 values as BelnefenAppAction108, a context, an auth repository, a realtime
 * party session, a light-follow coordinator and Compose state holders, behind a no-argument
 * function. Each call passes them all, in declaration order, to
 * MainActivityBelnefenAppDispatch.action109 and returns what it returns. Because the state objects
 * rather than snapshots of their values are captured, the dispatch works on current state whenever
 * invoke runs. Construction only stores references and does no work.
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
 * counter holds an Int through MutableIntState, and stateC is a read-only State. Every other state
 * field is MutableState<*>, whose value type this class neither knows nor checks. The held context
 * stays reachable as long as this instance does.
 */
class BelnefenAppAction109(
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
     * Arguments are matched by position only. Since nearly all share MutableState<*>, a misordered
     * entry compiles without complaint but feeds action109 the wrong state.
     */
    override fun invoke(): Any? = MainActivityBelnefenAppDispatch.action109(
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
     * The companion exists only to provide the factory below. It adds no state of its own.
     */
    companion object {
        // @JvmStatic also emits a static create on BelnefenAppAction109, so Java callers need not
        // go through Companion. Its parameters mirror the constructor one for one, and any change
        // to the fields must be repeated here in the same position.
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
        ): BelnefenAppAction109 = BelnefenAppAction109(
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
