/*
 * Turns twenty-seven captured values into a no-argument function that runs
 * BelnefenAppLambdas.lambda76. They include a realtime party session, a light-follow coordinator,
 * an auth repository, a context, one int counter and twenty-one state holders. Calling it does
 * nothing but forward these references and return the target's result.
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
 * Field state5 is typed as read-only State<Any?>, so nothing holding this object can assign it.
 * Its value is set by the code that owns the underlying state and is read whenever the target
 * reads it.
 */
class BelnefenLambda76(
    private val context0: Context,
    private val repository1: DefaultAuthRepository,
    private val state2: MutableState<Any?>,
    private val counter3: MutableIntState,
    private val state4: MutableState<Any?>,
    private val state5: State<Any?>,
    private val session6: PartyRealtimeSession,
    private val coordinator7: PartyLightFollowCoordinator,
    private val state8: MutableState<Any?>,
    private val state9: MutableState<Any?>,
    private val state10: MutableState<Any?>,
    private val state11: MutableState<Any?>,
    private val state12: MutableState<Any?>,
    private val state13: MutableState<Any?>,
    private val state14: MutableState<Any?>,
    private val state15: MutableState<Any?>,
    private val state16: MutableState<Any?>,
    private val state17: MutableState<Any?>,
    private val state18: MutableState<Any?>,
    private val state19: MutableState<Any?>,
    private val state20: MutableState<Any?>,
    private val state21: MutableState<Any?>,
    private val state22: MutableState<Any?>,
    private val state23: MutableState<Any?>,
    private val state24: MutableState<Any?>,
    private val state25: MutableState<Any?>,
    private val state26: MutableState<Any?>,
) : () -> Any? {
    /**
     * Passes all twenty-seven values positionally. Keep the order in step with lambda76, since the
     * twenty-one MutableState<Any?> arguments cannot be told apart by type.
     */
    override fun invoke(): Any? = BelnefenAppLambdas.lambda76(context0, repository1, state2, counter3, state4, state5, session6, coordinator7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26)
}
