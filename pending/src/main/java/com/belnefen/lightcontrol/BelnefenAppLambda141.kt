/*
 * Holds a Context, a DefaultAuthRepository, a PartyRealtimeSession, a PartyLightFollowCoordinator
 * and nineteen state holders, and on each argument-free invocation calls joinPartySession with all
 * twenty-three in declaration order. The field list is identical to that of BelnefenAppLambda138
 * and BelnefenAppLambda145; only the called function differs. Holders are shared references, so
 * writes made by the target persist in them after the call returns.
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
 * Field names end in their zero-based position (intState3 is the fourth parameter, state22 the
 * twenty-third). Several fields share a type, such as state14 and state18 as
 * MutableState<AccountProfile?>, so the compiler won't flag them being exchanged.
 */
class BelnefenAppLambda141(
    val context: Context,
    val repository: DefaultAuthRepository,
    val state2: MutableState<Boolean>,
    val intState3: MutableIntState,
    val state4: MutableState<String>,
    val state5: State<String>,
    val session: PartyRealtimeSession,
    val coordinator: PartyLightFollowCoordinator,
    val state8: MutableState<List<PartyMemberState>>,
    val state9: MutableState<List<LightPreset>>,
    val state10: MutableState<LightPreviewResponse?>,
    val state11: MutableState<Boolean>,
    val state12: MutableState<Boolean>,
    val state13: MutableState<String?>,
    val state14: MutableState<AccountProfile?>,
    val state15: MutableState<List<String?>>,
    val state16: MutableState<String?>,
    val state17: MutableState<String?>,
    val state18: MutableState<AccountProfile?>,
    val state19: MutableState<String?>,
    val state20: MutableState<Boolean>,
    val state21: MutableState<String?>,
    val state22: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * Each call passes the same captured objects again; the class keeps no per-call state, so
     * invoking it twice simply runs joinPartySession twice with the same holders.
     */
    override fun invoke() = joinPartySession(context, repository,
    state2, intState3, state4, state5, session, coordinator,
    state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22)

    companion object {
        // Forwards its twenty-three arguments unchanged to the primary constructor.
        fun create(
            context: Context,
            repository: DefaultAuthRepository,
            state2: MutableState<Boolean>,
            intState3: MutableIntState,
            state4: MutableState<String>,
            state5: State<String>,
            session: PartyRealtimeSession,
            coordinator: PartyLightFollowCoordinator,
            state8: MutableState<List<PartyMemberState>>,
            state9: MutableState<List<LightPreset>>,
            state10: MutableState<LightPreviewResponse?>,
            state11: MutableState<Boolean>,
            state12: MutableState<Boolean>,
            state13: MutableState<String?>,
            state14: MutableState<AccountProfile?>,
            state15: MutableState<List<String?>>,
            state16: MutableState<String?>,
            state17: MutableState<String?>,
            state18: MutableState<AccountProfile?>,
            state19: MutableState<String?>,
            state20: MutableState<Boolean>,
            state21: MutableState<String?>,
            state22: MutableState<Boolean>,
        ): BelnefenAppLambda141 = BelnefenAppLambda141(context, repository, state2, intState3, state4, state5, session, coordinator,
        state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22)
    }
}
