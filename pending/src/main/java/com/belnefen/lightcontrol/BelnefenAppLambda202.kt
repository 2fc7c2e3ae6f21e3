/*
 * Gathers the auth and party repositories, a Handler, two MutableIntState holders and seven other
 * Compose states into a no-argument action. Each invoke passes every one of them, unchanged, to
 * BelnefenAppLambdaHost.lambda202. Its ranking list, party-match, String? and trailing Int? states
 * have the same types as those BelnefenAppLambda197 captures. It adds a leading Int? state, a
 * second int holder and one more Int? state, and it has no Set<String>.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyRepository

class BelnefenAppLambda202(
    private val state: MutableState<Int?>,
    private val intState: MutableIntState,
    private val repository: DefaultAuthRepository,
    private val partyRepository: PartyRepository,
    private val state2: MutableState<List<RankingDream>>,
    private val state3: MutableState<CompetitionPartyMatches?>,
    private val intState2: MutableIntState,
    private val handler: Handler,
    private val state4: MutableState<String?>,
    private val state5: MutableState<Int?>,
    private val state6: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // Three arguments share MutableState<Int?> (state, state5, state6) and two share
        // MutableIntState (intState, intState2). Only the named arguments send each reference to
        // the matching host parameter, and a swap would still compile.
        BelnefenAppLambdaHost.lambda202(
            state = state,
            intState = intState,
            repository = repository,
            partyRepository = partyRepository,
            state2 = state2,
            state3 = state3,
            intState2 = intState2,
            handler = handler,
            state4 = state4,
            state5 = state5,
            state6 = state6,
        )
    }

    companion object {
        fun create(
            state: MutableState<Int?>,
            intState: MutableIntState,
            repository: DefaultAuthRepository,
            partyRepository: PartyRepository,
            state2: MutableState<List<RankingDream>>,
            state3: MutableState<CompetitionPartyMatches?>,
            intState2: MutableIntState,
            handler: Handler,
            state4: MutableState<String?>,
            state5: MutableState<Int?>,
            state6: MutableState<Int?>,
        ): BelnefenAppLambda202 {
            return BelnefenAppLambda202(
                state = state,
                intState = intState,
                repository = repository,
                partyRepository = partyRepository,
                state2 = state2,
                state3 = state3,
                intState2 = intState2,
                handler = handler,
                state4 = state4,
                state5 = state5,
                state6 = state6,
            )
        }
    }
}
