/*
 * Turns a four-string callback into a single call on BelnefenAppKt.invokeLambda$80 and supplies
 * the party, account, authentication and gift state that call needs. The references are fixed
 * once, through the constructor or create. Every later invoke passes those same references,
 * followed by the four strings. The holders themselves travel, not their values, so the target
 * reads and writes shared state, and anyone else holding the same holder sees those writes.
 * Nothing is computed or checked here: the strings arrive exactly as given, blank or not. Position
 * alone ties each argument to its role in the target.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthTokenStore
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRepository
import kotlin.jvm.functions.Function4

/**
 * Forty captured references plus four String arguments. Several fields share a type: eight
 * MutableState<Boolean>, five MutableIntState and many MutableState<String?>. Swapping two of them
 * still compiles but sends reads and writes to the wrong state. $partyRoom is writable here,
 * unlike the read-only State taken by BelnefenAppLambda81 and BelnefenAppLambda86.
 */
class BelnefenAppLambda80(
    val `$authRepository`: DefaultAuthRepository,
    val `$authToken`: MutableState<AuthSession?>,
    val `$context`: Context,
    val `$mainHandler`: Handler,
    val `$authSessionStore`: SharedPreferencesAuthSessionStore,
    val `$authTokenStore`: SharedPreferencesAuthTokenStore,
    val `$startDestination`: MutableState<String?>,
    val `$booting`: MutableState<Boolean>,
    val `$authError`: MutableState<String?>,
    val `$realtimeSession`: PartyRealtimeSession,
    val `$lightFollowCoordinator`: PartyLightFollowCoordinator,
    val `$partyRepository`: PartyRepository,
    val `$partyEv`: MutableState<PartyEv?>,
    val `$partySpeedScale`: MutableState<Float>,
    val `$partyRevealPassword`: MutableState<Boolean>,
    val `$partyRoom`: MutableState<Room?>,
    val `$partyError`: MutableIntState,
    val `$partyBusy`: MutableState<Boolean>,
    val `$partyHasCharged`: MutableState<Boolean>,
    val `$_partyCreateServerWins`: MutableState<Boolean?>,
    val `$partyCreateHighSpeed`: MutableState<Boolean>,
    val `$partyOverviewLoaded`: MutableIntState,
    val `$partyPreparedContractAmount`: MutableState<Double?>,
    val `$partyPreparedContractNonce`: MutableState<Int>,
    val `$partyPreparedContractHasAda`: MutableState<Boolean>,
    val `$partyPreparedContractIsFreshPlay`: MutableState<Boolean>,
    val `$partyRoomPlayers`: MutableState<List<PartyRoomPlayer>>,
    val `$partyRoomTapCount`: MutableIntState,
    val `$partyRoomJoining`: MutableState<Boolean>,
    val `$partyRoomLoadError`: MutableState<String?>,
    val `$account`: MutableState<Account?>,
    val `$accountState`: MutableState<Any?>,
    val `$accountRepository`: AccountRepository,
    val `$partyAvatarPath`: MutableState<String?>,
    val `$partySelectedSlot`: MutableIntState,
    val `$partyTeam`: MutableState<String?>,
    val `$partyGiftTargetPlayer`: MutableState<String?>,
    val `$partyOpening`: MutableState<Boolean>,
    val `$giftAmount`: MutableIntState,
    val `$giftPrice`: MutableState<String>
) : Function4<String, String, String, String, Unit> {
    // The four strings are appended after all captures in the order playerName, team, priceText,
    // timesText. All four are String, so reordering them still compiles but hands, say, a price
    // text of "12" to the player-name slot. Some similar holders differ only in nullability or
    // boxing and cannot stand in for their neighbours. $_partyCreateServerWins is
    // MutableState<Boolean?> rather than Boolean. $partyPreparedContractNonce is MutableState<Int>
    // rather than a MutableIntState. $giftPrice is a non-null MutableState<String>. $accountState
    // is typed Any?, so the compiler checks nothing about what the target stores there.
    override fun invoke(`playerName`: String, `team`: String, `priceText`: String, `timesText`: String) = BelnefenAppKt.`invokeLambda$80`(`$authRepository`, `$authToken`, `$context`, `$mainHandler`, `$authSessionStore`, `$authTokenStore`, `$startDestination`, `$booting`, `$authError`, `$realtimeSession`, `$lightFollowCoordinator`, `$partyRepository`, `$partyEv`, `$partySpeedScale`, `$partyRevealPassword`, `$partyRoom`, `$partyError`, `$partyBusy`, `$partyHasCharged`, `$_partyCreateServerWins`, `$partyCreateHighSpeed`, `$partyOverviewLoaded`, `$partyPreparedContractAmount`, `$partyPreparedContractNonce`, `$partyPreparedContractHasAda`, `$partyPreparedContractIsFreshPlay`, `$partyRoomPlayers`, `$partyRoomTapCount`, `$partyRoomJoining`, `$partyRoomLoadError`, `$account`, `$accountState`, `$accountRepository`, `$partyAvatarPath`, `$partySelectedSlot`, `$partyTeam`, `$partyGiftTargetPlayer`, `$partyOpening`, `$giftAmount`, `$giftPrice`, `playerName`, `team`, `priceText`, `timesText`)

    // Gives callers a way to build an instance without naming the constructor; the factory only
    // passes its arguments straight through.
    companion object {
        // @JvmStatic makes create a static method on BelnefenAppLambda80 itself, so Java callers
        // reach it as BelnefenAppLambda80.create(...) without going through Companion. Its
        // parameter list must match the constructor's order exactly. Both are positional and
        // several types repeat, so a mismatch here would still compile while silently routing one
        // holder into another's field.
        @JvmStatic
        fun create(`$authRepository`: DefaultAuthRepository, `$authToken`: MutableState<AuthSession?>, `$context`: Context, `$mainHandler`: Handler, `$authSessionStore`: SharedPreferencesAuthSessionStore, `$authTokenStore`: SharedPreferencesAuthTokenStore, `$startDestination`: MutableState<String?>, `$booting`: MutableState<Boolean>, `$authError`: MutableState<String?>, `$realtimeSession`: PartyRealtimeSession, `$lightFollowCoordinator`: PartyLightFollowCoordinator, `$partyRepository`: PartyRepository, `$partyEv`: MutableState<PartyEv?>, `$partySpeedScale`: MutableState<Float>, `$partyRevealPassword`: MutableState<Boolean>, `$partyRoom`: MutableState<Room?>, `$partyError`: MutableIntState, `$partyBusy`: MutableState<Boolean>, `$partyHasCharged`: MutableState<Boolean>, `$_partyCreateServerWins`: MutableState<Boolean?>, `$partyCreateHighSpeed`: MutableState<Boolean>, `$partyOverviewLoaded`: MutableIntState, `$partyPreparedContractAmount`: MutableState<Double?>, `$partyPreparedContractNonce`: MutableState<Int>, `$partyPreparedContractHasAda`: MutableState<Boolean>, `$partyPreparedContractIsFreshPlay`: MutableState<Boolean>, `$partyRoomPlayers`: MutableState<List<PartyRoomPlayer>>, `$partyRoomTapCount`: MutableIntState, `$partyRoomJoining`: MutableState<Boolean>, `$partyRoomLoadError`: MutableState<String?>, `$account`: MutableState<Account?>, `$accountState`: MutableState<Any?>, `$accountRepository`: AccountRepository, `$partyAvatarPath`: MutableState<String?>, `$partySelectedSlot`: MutableIntState, `$partyTeam`: MutableState<String?>, `$partyGiftTargetPlayer`: MutableState<String?>, `$partyOpening`: MutableState<Boolean>, `$giftAmount`: MutableIntState, `$giftPrice`: MutableState<String>): BelnefenAppLambda80 = BelnefenAppLambda80(`$authRepository`, `$authToken`, `$context`, `$mainHandler`, `$authSessionStore`, `$authTokenStore`, `$startDestination`, `$booting`, `$authError`, `$realtimeSession`, `$lightFollowCoordinator`, `$partyRepository`, `$partyEv`, `$partySpeedScale`, `$partyRevealPassword`, `$partyRoom`, `$partyError`, `$partyBusy`, `$partyHasCharged`, `$_partyCreateServerWins`, `$partyCreateHighSpeed`, `$partyOverviewLoaded`, `$partyPreparedContractAmount`, `$partyPreparedContractNonce`, `$partyPreparedContractHasAda`, `$partyPreparedContractIsFreshPlay`, `$partyRoomPlayers`, `$partyRoomTapCount`, `$partyRoomJoining`, `$partyRoomLoadError`, `$account`, `$accountState`, `$accountRepository`, `$partyAvatarPath`, `$partySelectedSlot`, `$partyTeam`, `$partyGiftTargetPlayer`, `$partyOpening`, `$giftAmount`, `$giftPrice`)
    }
}
