/*
 * Forwards back calls from the root's lambda classes to MainActivityBelnefenAppDispatch.action108
 * and returns what it returns. Neither function reads or changes any holder itself. lambda163 is
 * the same forward as a top-level function.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession

/** Bodies of the root's BelnefenLambda classes. lambda76 is the app's back, as action108. */
internal object BelnefenAppLambdas {
    /**
     * All 27 arguments pass to action108 unchanged and in the same order. The digits in the names
     * don't give a position: state2 is the third argument. Most parameters are MutableState<*>, so
     * swapping two still compiles and sends a holder to the wrong place.
     */
    fun lambda76(
        context: Context, repository: DefaultAuthRepository, state2: MutableState<*>, counter3: MutableIntState, state4: MutableState<*>,
        state5: State<*>, session6: PartyRealtimeSession, coordinator7: PartyLightFollowCoordinator, state8: MutableState<*>,
        state9: MutableState<*>, state10: MutableState<*>, state11: MutableState<*>, state12: MutableState<*>, state13: MutableState<*>,
        state14: MutableState<*>, state15: MutableState<*>, state16: MutableState<*>, state17: MutableState<*>, state18: MutableState<*>,
        state19: MutableState<*>, state20: MutableState<*>, state21: MutableState<*>, state22: MutableState<*>, state23: MutableState<*>,
        state24: MutableState<*>, state25: MutableState<*>, state26: MutableState<*>,
    ): Any? = MainActivityBelnefenAppDispatch.action108(
        context, repository, state2, counter3, state4, state5, session6, coordinator7, state8, state9, state10, state11, state12,
        state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26,
    )
}

/** The body of MainActivityBelnefenAppLambda163: the app's back, as action108. */
internal fun lambda163(
    context: Context, repository: DefaultAuthRepository, state: MutableState<*>, state1: MutableIntState, state2: MutableState<*>,
    state3: State<*>, session: PartyRealtimeSession, coordinator: PartyLightFollowCoordinator, state4: MutableState<*>,
    state5: MutableState<*>, state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, state9: MutableState<*>,
    state10: MutableState<*>, state11: MutableState<*>, state12: MutableState<*>, state13: MutableState<*>, state14: MutableState<*>,
    state15: MutableState<*>, state16: MutableState<*>, state17: MutableState<*>, state18: MutableState<*>, state19: MutableState<*>,
    state20: MutableState<*>, state21: MutableState<*>, state22: MutableState<*>,
): Any? = MainActivityBelnefenAppDispatch.action108(
    context, repository, state, state1, state2, state3, session, coordinator, state4, state5, state6, state7, state8, state9,
    state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22,
)
