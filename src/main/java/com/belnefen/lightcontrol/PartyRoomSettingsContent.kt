/*
 * Shows the party room settings screen and connects its back, save and delete actions to the app's
 * shared state and repositories. The owner flag and status text are read from state during
 * composition, so the screen updates when the session or status changes. Back only sets the shared
 * screen state to the room info screen. Save and delete pass the shared repositories, handler,
 * realtime session and state holders to saveCurrentPartyRoomSettings and deleteCurrentPartyRoom.
 * In preview mode neither helper is called.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRepository

/**
 * Takes MutableState holders instead of plain values so the callbacks can pass those same holders
 * on to the helpers. The composable itself reads only authSessionState and
 * partyRoomActionStatusState, and writes only currentScreenState.
 */
@Composable
internal fun PartyRoomSettingsContent(
    currentPartyRoom: PartyRoomSummary?,
    previewOnly: Boolean,
    currentScreenState: MutableState<AppScreen>,
    authRepository: DefaultAuthRepository,
    partyRepository: PartyRepository,
    mainHandler: Handler,
    partyRealtime: PartyRealtimeSession,
    partyLightFollowCoordinator: PartyLightFollowCoordinator,
    authSessionState: MutableState<AuthSessionSnapshot>,
    partyRoomActionStatusState: MutableState<String>,
    selectedPartyRoomState: MutableState<PartyRoomSummary?>,
    partyActionBusyState: MutableState<Boolean>,
    partyRoomGenerationState: MutableIntState,
    partyRoomsState: MutableState<List<PartyRoomSummary>>,
    partyRoomDetailStatusState: MutableState<String>,
    partyRoomMembersState: MutableState<List<PartyRoomMember>>,
    partyFollowStatusState: MutableState<String>,
    partyControlStatusState: MutableState<String>,
) {
    // With previewOnly false and no room, isOwner is false. Otherwise the room is checked against
    // the userId of the current auth session.
    val room = currentPartyRoom
    // In preview mode the owner-only controls are always shown.
    val isOwner = previewOnly || (
        room != null && room.isOwnedBy(authSessionState.value.userId)
    )

    // onSave gets seven edited values from the screen and passes them after the shared
    // dependencies, in the parameter order of saveCurrentPartyRoomSettings. onDelete passes only
    // shared dependencies. Both callbacks do nothing in preview, so the screen can be shown
    // without starting any repository work.
    PartyRoomSettingsScreen(
        selectedRoom = currentPartyRoom,
        isOwner = isOwner,
        statusText = partyRoomActionStatusState.value,
        onBack = { currentScreenState.value = AppScreen.PartyRoomInfo },
        onSave = { name, isPrivate, pwd, maxMembers, announcement, cover, bg ->
            if (!previewOnly) saveCurrentPartyRoomSettings(
                authRepository,
                partyRepository,
                selectedPartyRoomState,
                authSessionState,
                partyRoomActionStatusState,
                partyActionBusyState,
                partyRoomGenerationState,
                mainHandler,
                partyRoomsState,
                currentScreenState,
                partyRoomDetailStatusState,
                partyRealtime,
                partyRoomMembersState,
                name,
                isPrivate,
                pwd,
                maxMembers,
                announcement,
                cover,
                bg,
            )
        },
        onDelete = {
            if (!previewOnly) deleteCurrentPartyRoom(
                authRepository,
                partyRepository,
                selectedPartyRoomState,
                authSessionState,
                partyRoomActionStatusState,
                partyActionBusyState,
                partyRoomGenerationState,
                mainHandler,
                partyRealtime,
                partyLightFollowCoordinator,
                partyFollowStatusState,
                partyControlStatusState,
                partyRoomsState,
                partyRoomMembersState,
                partyRoomDetailStatusState,
                currentScreenState,
            )
        },
    )
}
