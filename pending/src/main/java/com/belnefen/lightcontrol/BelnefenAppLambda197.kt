/*
 * Packages an auth repository, a party repository, a Handler and six Compose state holders into a
 * no-argument action; calling it hands every one of them to BelnefenAppLambdaHost.lambda197.
 * Construction does no work, and all work happens on invoke. Each invoke reuses the same captured
 * references, so the host receives the live state objects, not values copied when the action was
 * built. Other holders of those objects see the same instances. create is a plain factory equal to
 * calling the constructor.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyRepository

class BelnefenAppLambda197(
    private val repository: DefaultAuthRepository,
    private val partyRepository: PartyRepository,
    private val state: MutableState<List<RankingDream>>,
    private val state2: MutableState<CompetitionPartyMatches?>,
    private val state3: MutableState<Set<String>>,
    private val intState: MutableIntState,
    private val handler: Handler,
    private val state4: MutableState<String?>,
    private val state5: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // Named arguments match each reference to the host parameter of the same name, so the
        // host's parameter order can change without editing this call.
        BelnefenAppLambdaHost.lambda197(
            repository = repository,
            partyRepository = partyRepository,
            state = state,
            state2 = state2,
            state3 = state3,
            intState = intState,
            handler = handler,
            state4 = state4,
            state5 = state5,
        )
    }

    companion object {
        fun create(
            repository: DefaultAuthRepository,
            partyRepository: PartyRepository,
            state: MutableState<List<RankingDream>>,
            state2: MutableState<CompetitionPartyMatches?>,
            state3: MutableState<Set<String>>,
            intState: MutableIntState,
            handler: Handler,
            state4: MutableState<String?>,
            state5: MutableState<Int?>,
        ): BelnefenAppLambda197 {
            return BelnefenAppLambda197(
                repository = repository,
                partyRepository = partyRepository,
                state = state,
                state2 = state2,
                state3 = state3,
                intState = intState,
                handler = handler,
                state4 = state4,
                state5 = state5,
            )
        }
    }
}
