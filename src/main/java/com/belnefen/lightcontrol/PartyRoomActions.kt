/*
 * Carries out the party room actions that the screens trigger, working on state holders the caller
 * passes in rather than on state of its own. Each action checks local state, then sends one
 * request through partyRoomRequest. That helper runs the request on a worker thread and posts the
 * result to the main handler only if the account and the room generation are unchanged. Entering
 * or closing a room bumps that generation, so late results for an earlier room are dropped.
 * Successful refresh, save and join responses update both selectedPartyRoom and the matching
 * partyRooms entry, and a room_not_found failure goes through closePartyRoom.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyQuota
import com.belnefen.lightcontrol.data.party.PartyReceipts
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
    // Without an account action nothing starts and false is returned, which callers use to reset
    // their own busy, loading or status state.
    val action = authRepository.beginAccountAction() ?: return false
    // A session without a user id goes on with an empty id. That id never matches a host id in
    // partyRoomSummary, because blank host ids become null there.
    val userId = action.session.userId.orEmpty()
    val session = partyRepository.forSession(action.token, userId)
    // The generation is captured before the thread starts. If it is 3 here and the user then
    // leaves the room, closing bumps it to 4, and the posted result is discarded because 3 no
    // longer matches.
    val generation = partyRoomGeneration.intValue
    // Each request gets its own background thread, so the call lambdas touch Compose state only
    // through mainHandler.post, as the busy resets in the callers do.
    thread(name = "BelnefenPartyRoom") {
        val result = call(session)
        mainHandler.post {
            // Both checks run on the main thread when the result arrives. If the account changed
            // or the generation moved on, done never runs and none of its state changes happen.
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
    // Without a selected room there is nothing to close, and the channel and lists are left
    // untouched.
    val room = selectedPartyRoom.value ?: return
    partyRealtime.end()
    // The session is ended first and the generation bumped after, so any room request still in
    // flight is dropped on arrival instead of updating the closed room.
    partyRoomGeneration.intValue += 1
    selectedPartyRoom.value = null
    // The room is removed from the list by id; a list that lacks it stays as it was.
    partyRooms.value = partyRooms.value.filter { it.id != room.id }
    partyRoomMembers.value = emptyList()
    // The room list replaces whichever party screen was open.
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
    // The syncing status stays until the result replaces it, or until the signed-out branch below
    // overwrites it.
    partyRoomDetailStatus.value = "同步中"
    val started = partyRoomRequest(authRepository, partyRepository, partyRoomGeneration, mainHandler, { it.room(room.id) }) { result, userId ->
        when (result) {
            is ApiResult.Success -> {
                // The response body is an object whose data field holds the room and, optionally,
                // its members.
                val data = JSONObject(result.value).getJSONObject("data")
                // userId comes from the account that sent the request, so isMine in the fresh
                // summary reflects that account.
                val fresh = partyRoomSummary(data, userId)
                selectedPartyRoom.value = fresh
                // Only an entry with the same id is replaced; a room missing from the list is not
                // added.
                partyRooms.value = partyRooms.value.map { if (it.id == fresh.id) fresh else it }
                // Unlike a save, the refresh passes no known members, so a response without a
                // members array empties the list instead of keeping the old one.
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
    // When no request started, the message depends on the snapshot: one text when it still says
    // signed in but no account action could begin, another asking a guest to sign in.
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
    // The control status is written only while the realtime view marks this phone as owner, so a
    // member's control status is left as it was; an empty message clears both statuses.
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
    // The sign-in check comes first, so a guest is sent to log in even without a selected room,
    // and after login comes back to the room info screen rather than straight to control.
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
            // Opening control clears any message left from an earlier attempt.
            partyControlStatus.value = ""
            currentScreen.value = AppScreen.PartyRoomControl
        }
    }
}

/** Reads the day's room-creation quota; only the newest of overlapping reads is shown. */
internal fun refreshPartyQuota(
    authRepository: DefaultAuthRepository,
    partyRepository: PartyRepository,
    partyQuotaLoading: MutableState<Boolean>,
    partyQuotaError: MutableState<in String>,
    partyQuotaGeneration: MutableIntState,
    mainHandler: Handler,
    partyQuota: MutableState<in PartyQuota>,
) {
    // The counter is bumped before the request captures it, so with two quick refreshes the first
    // carries 1 and the second 2, and the first result is dropped because 1 no longer matches.
    // This counter is passed in place of the room generation, so entering or leaving a room does
    // not drop a quota read.
    partyQuotaGeneration.intValue += 1
    partyQuotaLoading.value = true
    val started = partyRoomRequest(authRepository, partyRepository, partyQuotaGeneration, mainHandler, { it.roomQuota() }) { result, _ ->
        partyQuotaLoading.value = false
        when (result) {
            is ApiResult.Success -> {
                partyQuota.value = PartyReceipts.quota(result.value)
                // A success clears the previous error; a failure sets the error but leaves the
                // last quota in place.
                partyQuotaError.value = ""
            }
            is ApiResult.Failure -> partyQuotaError.value = result.error.message
        }
    }
    // With no request started, loading is reset, while the bump above still causes any older read
    // in flight to be dropped.
    if (!started) partyQuotaLoading.value = false
}

/** Saves the owner's room settings; the room and its list entry show the saved values. */
internal fun saveCurrentPartyRoomSettings(
    authRepository: DefaultAuthRepository,
    partyRepository: PartyRepository,
    selectedPartyRoom: MutableState<PartyRoomSummary?>,
    authSession: MutableState<AuthSessionSnapshot>,
    partyRoomActionStatus: MutableState<String>,
    partyActionBusy: MutableState<Boolean>,
    partyRoomGeneration: MutableIntState,
    mainHandler: Handler,
    partyRooms: MutableState<List<PartyRoomSummary>>,
    currentScreen: MutableState<AppScreen>,
    partyRoomDetailStatus: MutableState<String>,
    partyRealtime: PartyRealtimeSession,
    partyRoomMembers: MutableState<List<PartyRoomMember>>,
    name: String,
    isPrivate: Boolean,
    password: String,
    maxMembers: Int,
    announcement: String,
    cover: String,
    coverData: String?,
) {
    val room = selectedPartyRoom.value ?: return
    // Ownership is checked against the snapshot's user id; a non-owner gets a message, no request
    // is sent and busy stays unchanged.
    if (!room.isOwnedBy(authSession.value.userId)) {
        partyRoomActionStatus.value = "只有房主可以修改房间"
        return
    }
    partyActionBusy.value = true
    partyRoomActionStatus.value = "正在保存"
    val started = partyRoomRequest(authRepository, partyRepository, partyRoomGeneration, mainHandler, {
        // The password is sent only for a private room and is null otherwise. allowLightFollow is
        // sent back as the room's current value, so saving never changes it. Busy is cleared on
        // the main thread as soon as the call returns, even if the result is later dropped.
        it.updateRoomSettings(room.id, name, isPrivate, password.takeIf { isPrivate }, maxMembers, announcement, room.allowLightFollow, cover, coverData)
            .also { mainHandler.post { partyActionBusy.value = false } }
    }) { result, userId ->
        partyActionBusy.value = false
        when (result) {
            is ApiResult.Success -> {
                val data = JSONObject(result.value).getJSONObject("data")
                val saved = partyRoomSummary(data, userId)
                selectedPartyRoom.value = saved
                partyRooms.value = partyRooms.value.map { if (it.id == saved.id) saved else it }
                // Passing the current members as known keeps them when the response has no members
                // array.
                partyRoomMembers.value = partyRoomMembers(data, saved.hostUserId, partyRoomMembers.value)
                partyRoomDetailStatus.value = ""
                partyRoomActionStatus.value = "房间设置已保存"
                // A successful save returns to the room info screen.
                currentScreen.value = AppScreen.PartyRoomInfo
            }
            is ApiResult.Failure -> if (result.error.code == "room_not_found") {
                closePartyRoom(partyRealtime, selectedPartyRoom, partyRoomGeneration, partyRooms, partyRoomMembers, currentScreen)
            } else {
                partyRoomActionStatus.value = "保存失败：${result.error.message}"
            }
        }
    }
    if (!started) partyActionBusy.value = false
}

/** Deletes the owner's room: its channel and light follow end and the room list shows again. */
internal fun deleteCurrentPartyRoom(
    authRepository: DefaultAuthRepository,
    partyRepository: PartyRepository,
    selectedPartyRoom: MutableState<PartyRoomSummary?>,
    authSession: MutableState<AuthSessionSnapshot>,
    partyRoomActionStatus: MutableState<String>,
    partyActionBusy: MutableState<Boolean>,
    partyRoomGeneration: MutableIntState,
    mainHandler: Handler,
    partyRealtime: PartyRealtimeSession,
    partyLightFollowCoordinator: PartyLightFollowCoordinator,
    partyFollowStatus: MutableState<String>,
    partyControlStatus: MutableState<String>,
    partyRooms: MutableState<List<PartyRoomSummary>>,
    partyRoomMembers: MutableState<List<PartyRoomMember>>,
    partyRoomDetailStatus: MutableState<String>,
    currentScreen: MutableState<AppScreen>,
) {
    val room = selectedPartyRoom.value ?: return
    if (!room.isOwnedBy(authSession.value.userId)) {
        partyRoomActionStatus.value = "只有房主可以删除房间"
        return
    }
    partyActionBusy.value = true
    // As with saving, busy is cleared right after the call returns, so a delete whose result is
    // dropped still releases the busy flag.
    val started = partyRoomRequest(authRepository, partyRepository, partyRoomGeneration, mainHandler, { it.deleteRoom(room.id).also { mainHandler.post { partyActionBusy.value = false } } }) { result, _ ->
        partyActionBusy.value = false
        // Every failure, room_not_found included, only shows the message and leaves the room
        // selected.
        when (result) {
            is ApiResult.Success -> {
                // Follow stops with an empty message, which clears the follow status and, for an
                // owner, the control status. It runs before closePartyRoom calls end(), so its
                // owner check reads the view first.
                stopPartyLightFollow(partyRealtime, partyLightFollowCoordinator, partyFollowStatus, partyControlStatus, "")
                partyRoomDetailStatus.value = ""
                partyRoomActionStatus.value = ""
                // closePartyRoom also bumps the generation, so requests still pending for the
                // deleted room are discarded.
                closePartyRoom(partyRealtime, selectedPartyRoom, partyRoomGeneration, partyRooms, partyRoomMembers, currentScreen)
            }
            is ApiResult.Failure -> partyRoomActionStatus.value = "删除失败：${result.error.message}"
        }
    }
    if (!started) partyActionBusy.value = false
}

/** Opens an entered room here: its card and members show and its channel connects. */
internal fun enterPartyRoom(
    data: JSONObject,
    userId: String,
    authRepository: DefaultAuthRepository,
    partyRealtime: PartyRealtimeSession,
    selectedPartyRoom: MutableState<PartyRoomSummary?>,
    partyRoomMembers: MutableState<in List<PartyRoomMember>>,
    partyRoomDetailStatus: MutableState<in String>,
    partyRoomGeneration: MutableIntState,
) {
    // The summary and members are shown from the response before any account check, so the room
    // appears even when the channel below cannot connect.
    val room = partyRoomSummary(data, userId)
    selectedPartyRoom.value = room
    // Members start from an empty known list, so a response without members shows none.
    partyRoomMembers.value = partyRoomMembers(data, room.hostUserId, emptyList())
    partyRoomDetailStatus.value = ""
    // Without an account action the room stays on screen, but the channel does not connect and the
    // generation is not bumped.
    val action = authRepository.beginAccountAction() ?: return
    // Bumping the generation drops any room request started before this entry.
    partyRoomGeneration.intValue += 1
    // The owner flag compares the host id with this user. The last argument returns true only
    // while the same account is signed in and this room is still the selected one.
    partyRealtime.connect(room.id, room.hostUserId == userId, action.token, userId) {
        authRepository.isSameAccountSession(action) && selectedPartyRoom.value?.id == room.id
    }
}

/**
 * Joins a room (with its password if it is private) and opens it; a guest signs in first and the
 * room waits for that. A light still following another room stops.
 */
internal fun joinPartyRoom(
    partyRealtime: PartyRealtimeSession,
    partyLightFollowCoordinator: PartyLightFollowCoordinator,
    authRepository: DefaultAuthRepository,
    partyRepository: PartyRepository,
    partyActionBusy: MutableState<Boolean>,
    selectedPartyRoom: MutableState<PartyRoomSummary?>,
    authSession: MutableState<AuthSessionSnapshot>,
    partyJoinStatus: MutableState<String>,
    pendingPartyJoinRoom: MutableState<PartyRoomSummary?>,
    pendingLoginReturn: MutableState<AppScreen>,
    currentScreen: MutableState<AppScreen>,
    partyRoomGeneration: MutableIntState,
    mainHandler: Handler,
    partyControlStatus: MutableState<String>,
    partyRoomDetailStatus: MutableState<String>,
    partyRooms: MutableState<List<PartyRoomSummary>>,
    partyRoomMembers: MutableState<List<PartyRoomMember>>,
    room: PartyRoomSummary,
    password: String?,
) {
    // A guest's chosen room and current screen are kept for after the login; no request is sent
    // and busy is not touched.
    if (!authSession.value.isLoggedIn) {
        pendingPartyJoinRoom.value = room
        pendingLoginReturn.value = currentScreen.value
        currentScreen.value = AppScreen.Login
        return
    }
    partyActionBusy.value = true
    partyJoinStatus.value = ""
    // The display name is sent as the member name, with a fixed fallback when the snapshot has
    // none.
    val memberName = authSession.value.displayName ?: "夭光用户"
    // The password is passed on as given (null for a room joined without one), and busy is
    // released as soon as the call returns.
    val started = partyRoomRequest(authRepository, partyRepository, partyRoomGeneration, mainHandler, { it.join(room.id, memberName, password).also { mainHandler.post { partyActionBusy.value = false } } }) { result, userId ->
        partyActionBusy.value = false
        when (result) {
            is ApiResult.Success -> {
                // The pending room is cleared only on success, so after a failed join it stays
                // set.
                pendingPartyJoinRoom.value = null
                // Any follow of a previous room stops before the new room is entered.
                partyLightFollowCoordinator.stop()
                partyControlStatus.value = ""
                val data = JSONObject(result.value).getJSONObject("data")
                // enterPartyRoom bumps the generation, but this callback has already passed its
                // check, so the lines after it still run.
                enterPartyRoom(data, userId, authRepository, partyRealtime, selectedPartyRoom, partyRoomMembers, partyRoomDetailStatus, partyRoomGeneration)
                // The list entry is replaced with the summary that enterPartyRoom just set, so
                // list values such as the online count match the joined room.
                selectedPartyRoom.value?.let { joined -> partyRooms.value = partyRooms.value.map { if (it.id == joined.id) joined else it } }
                currentScreen.value = AppScreen.PartyRoomInfo
            }
            is ApiResult.Failure -> partyJoinStatus.value = result.error.message
        }
    }
    if (!started) partyActionBusy.value = false
}
