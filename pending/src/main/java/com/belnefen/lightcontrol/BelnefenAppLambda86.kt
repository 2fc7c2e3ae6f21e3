package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import kotlin.jvm.functions.Function0

/**
 * Same eight captures in the same order as BelnefenAppLambda81, but invoke targets
 * invokeLambda$86, so changing one class does not change the other. $partyRoom is read-only State
 * here; only the other seven holders can be written through this type.
 */
class BelnefenAppLambda86(
    val `$account`: MutableState<Account?>,
    val `$partyRoom`: State<Room?>,
    val `$realtimeSession`: PartyRealtimeSession,
    val `$lightFollowCoordinator`: PartyLightFollowCoordinator,
    val `$roomCode`: MutableState<String?>,
    val `$partyRoomDetail`: MutableState<RoomDetail?>,
    val `$partyRoomDetailError`: MutableState<String?>,
    val `$partyRoomLoadNonce`: MutableIntState
) : Function0<Unit> {
    override fun invoke() = BelnefenAppKt.`invokeLambda$86`(`$account`, `$partyRoom`, `$realtimeSession`, `$lightFollowCoordinator`, `$roomCode`, `$partyRoomDetail`, `$partyRoomDetailError`, `$partyRoomLoadNonce`)

    companion object {
        @JvmStatic
        fun create(`$account`: MutableState<Account?>, `$partyRoom`: State<Room?>, `$realtimeSession`: PartyRealtimeSession, `$lightFollowCoordinator`: PartyLightFollowCoordinator, `$roomCode`: MutableState<String?>, `$partyRoomDetail`: MutableState<RoomDetail?>, `$partyRoomDetailError`: MutableState<String?>, `$partyRoomLoadNonce`: MutableIntState): BelnefenAppLambda86 = BelnefenAppLambda86(`$account`, `$partyRoom`, `$realtimeSession`, `$lightFollowCoordinator`, `$roomCode`, `$partyRoomDetail`, `$partyRoomDetailError`, `$partyRoomLoadNonce`)
    }
}
