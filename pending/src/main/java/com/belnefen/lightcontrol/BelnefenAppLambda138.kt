/*
 * Bundles a Context, a DefaultAuthRepository, a PartyRealtimeSession, a
 * PartyLightFollowCoordinator and nineteen state holders into a no-argument callback that calls
 * startPartySession with all twenty-three in constructor order. Building it only stores references
 * and runs nothing. Because holders rather than their values are kept, each invocation sees their
 * current contents, and whatever the target writes into them stays visible to later runs and to
 * composables reading them.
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
 * The digit in each field name is its zero-based constructor position: context is 0, repository 1,
 * session 6, coordinator 7, so state8 through state22 are the last fifteen. Five fields are
 * MutableState<String?> and five are MutableState<Boolean>, so swapping two of the same type still
 * compiles.
 */
class BelnefenAppLambda138(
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
     * state5 is the one read-only State here, so nothing in this class can assign it; the
     * expression body has to be Unit-compatible to override Function0<Unit>.
     */
    override fun invoke() = startPartySession(context, repository,
    state2, intState3, state4, state5, session, coordinator,
    state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22)

    companion object {
        // Calls the constructor with the same arguments in the same order and adds no checks or
        // defaults.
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
        ): BelnefenAppLambda138 = BelnefenAppLambda138(context, repository, state2, intState3, state4, state5, session, coordinator,
        state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22)
    }
}
