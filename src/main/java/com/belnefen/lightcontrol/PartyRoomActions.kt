package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRepository
import com.belnefen.lightcontrol.network.ApiResult
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Runs one party request for the signed-in user off the main thread; its result comes back on the
 * main thread only while the same account is signed in and no other room was entered meanwhile.
 */
private fun <T> partyRoomRequest(
    authRepository: DefaultAuthRepository,
    partyRepository: PartyRepository,
    partyRoomGeneration: MutableIntState,
    mainHandler: Handler,
    call: (PartyRepository) -> T,
    done: (T, String) -> Unit,
): Boolean {
    val action = authRepository.beginAccountAction() ?: return false
    val userId = action.session.userId.orEmpty()
    val session = partyRepository.forSession(action.token, userId)
    val generation = partyRoomGeneration.intValue
    thread(name = "BelnefenPartyRoom") {
        val result = call(session)
        mainHandler.post {
            if (authRepository.isSameAccountSession(action) && generation == partyRoomGeneration.intValue) done(result, userId)
        }
    }
    return true
}

/** The room closed on the server: its session and follow end and the room list shows again. */
private fun closePartyRoom(
    partyRealtime: PartyRealtimeSession,
    selectedPartyRoom: MutableState<PartyRoomSummary?>,
    partyRoomGeneration: MutableIntState,
    partyRooms: MutableState<List<PartyRoomSummary>>,
    partyRoomMembers: MutableState<List<PartyRoomMember>>,
    currentScreen: MutableState<AppScreen>,
) {
    val room = selectedPartyRoom.value ?: return
    partyRealtime.end()
    partyRoomGeneration.intValue += 1
    selectedPartyRoom.value = null
    partyRooms.value = partyRooms.value.filter { it.id != room.id }
    partyRoomMembers.value = emptyList()
    currentScreen.value = AppScreen.PartyRoomList
}

/** Reloads the selected room and its members; a room that no longer exists is closed. */
internal fun refreshSelectedPartyRoomDetail(
    authRepository: DefaultAuthRepository,
    partyRepository: PartyRepository,
    selectedPartyRoom: MutableState<PartyRoomSummary?>,
    partyRoomDetailStatus: MutableState<String>,
    partyRoomGeneration: MutableIntState,
    mainHandler: Handler,
    partyRealtime: PartyRealtimeSession,
    authSession: MutableState<AuthSessionSnapshot>,
    partyRooms: MutableState<List<PartyRoomSummary>>,
    partyRoomMembers: MutableState<List<PartyRoomMember>>,
    currentScreen: MutableState<AppScreen>,
) {
    val room = selectedPartyRoom.value ?: return
    partyRoomDetailStatus.value = "同步中"
    val started = partyRoomRequest(authRepository, partyRepository, partyRoomGeneration, mainHandler, { it.room(room.id) }) { result, userId ->
        when (result) {
            is ApiResult.Success -> {
                val data = JSONObject(result.value).getJSONObject("data")
                val fresh = partyRoomSummary(data, userId)
                selectedPartyRoom.value = fresh
                partyRooms.value = partyRooms.value.map { if (it.id == fresh.id) fresh else it }
                partyRoomMembers.value = partyRoomMembers(data, fresh.hostUserId, emptyList())
                partyRoomDetailStatus.value = ""
            }
            is ApiResult.Failure -> if (result.error.code == "room_not_found") {
                closePartyRoom(partyRealtime, selectedPartyRoom, partyRoomGeneration, partyRooms, partyRoomMembers, currentScreen)
            } else {
                partyRoomDetailStatus.value = "成员同步失败：${result.error.message}"
            }
        }
    }
    if (!started) partyRoomDetailStatus.value = if (authSession.value.isLoggedIn) "登录状态已失效" else "登录后查看房间成员"
}

/** Pauses the phone's light following the room; the room itself stays open. */
internal fun stopPartyLightFollow(
    partyRealtime: PartyRealtimeSession,
    partyLightFollowCoordinator: PartyLightFollowCoordinator,
    partyFollowStatus: MutableState<String>,
    partyControlStatus: MutableState<String>,
    message: String,
) {
    partyLightFollowCoordinator.stop()
    partyFollowStatus.value = message
    if (partyRealtime.view.value.owner) partyControlStatus.value = message
}

/** Opens the room's light control: a guest signs in first, and a room must be entered. */
internal fun openPartyControl(
    selectedPartyRoom: MutableState<PartyRoomSummary?>,
    authSession: MutableState<AuthSessionSnapshot>,
    partyControlStatus: MutableState<String>,
    pendingLoginReturn: MutableState<AppScreen>,
    currentScreen: MutableState<AppScreen>,
    partyJoinStatus: MutableState<String>,
) {
    when {
        !authSession.value.isLoggedIn -> {
            partyControlStatus.value = "登录后才能控制房间灯光"
            pendingLoginReturn.value = AppScreen.PartyRoomInfo
            currentScreen.value = AppScreen.Login
        }
        selectedPartyRoom.value == null -> {
            partyJoinStatus.value = "请先进入房间"
            currentScreen.value = AppScreen.PartyRoomList
        }
        else -> {
            partyControlStatus.value = ""
            currentScreen.value = AppScreen.PartyRoomControl
        }
    }
}
