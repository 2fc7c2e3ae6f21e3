package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import kotlin.jvm.functions.Function0

/**
 * Takes $partyRoom as read-only State, so this type cannot assign the room; the other seven
 * holders are mutable. The field list and order are identical to BelnefenAppLambda86, yet each
 * forwards to its own target function, so the two are not interchangeable.
 */
class BelnefenAppLambda81(
    val `$account`: MutableState<Account?>,
    val `$partyRoom`: State<Room?>,
    val `$realtimeSession`: PartyRealtimeSession,
    val `$lightFollowCoordinator`: PartyLightFollowCoordinator,
    val `$roomCode`: MutableState<String?>,
    val `$partyRoomDetail`: MutableState<RoomDetail?>,
    val `$partyRoomDetailError`: MutableState<String?>,
    val `$partyRoomLoadNonce`: MutableIntState
) : Function0<Unit> {
    override fun invoke() = BelnefenAppKt.`invokeLambda$81`(`$account`, `$partyRoom`, `$realtimeSession`, `$lightFollowCoordinator`, `$roomCode`, `$partyRoomDetail`, `$partyRoomDetailError`, `$partyRoomLoadNonce`)

    companion object {
        @JvmStatic
        fun create(`$account`: MutableState<Account?>, `$partyRoom`: State<Room?>, `$realtimeSession`: PartyRealtimeSession, `$lightFollowCoordinator`: PartyLightFollowCoordinator, `$roomCode`: MutableState<String?>, `$partyRoomDetail`: MutableState<RoomDetail?>, `$partyRoomDetailError`: MutableState<String?>, `$partyRoomLoadNonce`: MutableIntState): BelnefenAppLambda81 = BelnefenAppLambda81(`$account`, `$partyRoom`, `$realtimeSession`, `$lightFollowCoordinator`, `$roomCode`, `$partyRoomDetail`, `$partyRoomDetailError`, `$partyRoomLoadNonce`)
    }
}
