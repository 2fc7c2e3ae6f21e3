/*
 * Forwards the root's back actions to navigateBackInApp. Every action takes the same 27
 * parameters, with each state holder typed only as MutableState<*> or State<*>. action109 and
 * action110 pass theirs unchanged to action108, which casts each holder to the type
 * navigateBackInApp declares at that position and returns its result as Any?. The three therefore
 * always behave identically, and the order of the holders is the whole contract between the caller
 * and navigateBackInApp.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRealtimeView

/**
 * The bodies of the root's BelnefenAppAction classes. action108, action109 and action110 are the
 * app's back (navigateBackInApp) with its holders in navigateBackInApp's order.
 */
@Suppress("UNCHECKED_CAST")
internal object MainActivityBelnefenAppDispatch {
    /**
     * These casts are unchecked because generic type arguments are erased at run time. Each cast
     * only checks that the object is a MutableState or a State, so a holder with the wrong element
     * type passes here and fails with ClassCastException only where its value is later used. A
     * holder cast to MutableState<in String> accepts String writes. MutableState arguments cast to
     * State, such as stateB and stateF, can only be read through the type navigateBackInApp
     * declares.
     */
    fun action108(
        context: Context, repository: DefaultAuthRepository, stateA: MutableState<*>, counter: MutableIntState, stateB: MutableState<*>,
        stateC: State<*>, session: PartyRealtimeSession, coordinator: PartyLightFollowCoordinator, stateD: MutableState<*>,
        stateE: MutableState<*>, stateF: MutableState<*>, stateG: MutableState<*>, stateH: MutableState<*>, stateI: MutableState<*>,
        stateJ: MutableState<*>, stateK: MutableState<*>, stateL: MutableState<*>, stateM: MutableState<*>, stateN: MutableState<*>,
        stateO: MutableState<*>, stateP: MutableState<*>, stateQ: MutableState<*>, stateR: MutableState<*>, stateS: MutableState<*>,
        stateT: MutableState<*>, stateU: MutableState<*>, stateV: MutableState<*>,
    ): Any? = navigateBackInApp(
        context, repository, stateA as MutableState<AppScreen>, counter, stateB as State<AppScreen?>, stateC as State<PartyRealtimeView>,
        session, coordinator, stateD as MutableState<in String>, stateE as MutableState<in String>, stateF as State<PartyRoomSummary?>,
        stateG as State<AppScreen?>, stateH as State<AppScreen?>, stateI as MutableState<Boolean>, stateJ as State<AppScreen?>,
        stateK as MutableState<in String>, stateL as MutableState<in String>, stateM as State<AppScreen?>, stateN as MutableState<in String>,
        stateO as State<AppScreen?>, stateP as State<AppScreen?>, stateQ as MutableState<PartyRoomSummary?>, stateR as MutableState<in String>,
        stateS as State<AppScreen?>, stateT as MutableState<Boolean>, stateU as State<AppScreen?>, stateV as State<AppScreen?>,
    )

    /**
     * Takes the same parameters in the same order as action108 and passes them straight through,
     * so a change to action108's signature must be repeated here and in action110.
     */
    fun action109(
        context: Context, repository: DefaultAuthRepository, stateA: MutableState<*>, counter: MutableIntState, stateB: MutableState<*>,
        stateC: State<*>, session: PartyRealtimeSession, coordinator: PartyLightFollowCoordinator, stateD: MutableState<*>,
        stateE: MutableState<*>, stateF: MutableState<*>, stateG: MutableState<*>, stateH: MutableState<*>, stateI: MutableState<*>,
        stateJ: MutableState<*>, stateK: MutableState<*>, stateL: MutableState<*>, stateM: MutableState<*>, stateN: MutableState<*>,
        stateO: MutableState<*>, stateP: MutableState<*>, stateQ: MutableState<*>, stateR: MutableState<*>, stateS: MutableState<*>,
        stateT: MutableState<*>, stateU: MutableState<*>, stateV: MutableState<*>,
    ): Any? = action108(
        context, repository, stateA, counter, stateB, stateC, session, coordinator, stateD, stateE, stateF, stateG, stateH, stateI,
        stateJ, stateK, stateL, stateM, stateN, stateO, stateP, stateQ, stateR, stateS, stateT, stateU, stateV,
    )

    /**
     * Identical to action109: a third entry point that reaches navigateBackInApp through
     * action108, with nothing added or reordered.
     */
    fun action110(
        context: Context, repository: DefaultAuthRepository, stateA: MutableState<*>, counter: MutableIntState, stateB: MutableState<*>,
        stateC: State<*>, session: PartyRealtimeSession, coordinator: PartyLightFollowCoordinator, stateD: MutableState<*>,
        stateE: MutableState<*>, stateF: MutableState<*>, stateG: MutableState<*>, stateH: MutableState<*>, stateI: MutableState<*>,
        stateJ: MutableState<*>, stateK: MutableState<*>, stateL: MutableState<*>, stateM: MutableState<*>, stateN: MutableState<*>,
        stateO: MutableState<*>, stateP: MutableState<*>, stateQ: MutableState<*>, stateR: MutableState<*>, stateS: MutableState<*>,
        stateT: MutableState<*>, stateU: MutableState<*>, stateV: MutableState<*>,
    ): Any? = action108(
        context, repository, stateA, counter, stateB, stateC, session, coordinator, stateD, stateE, stateF, stateG, stateH, stateI,
        stateJ, stateK, stateL, stateM, stateN, stateO, stateP, stateQ, stateR, stateS, stateT, stateU, stateV,
    )
}
