package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRepository

/**
 * Other review screens fall through to the selected room and a real join.
 */
@Composable
internal fun PartyPasswordContent(
    reviewScreen: String,
    currentScreenState: MutableState<AppScreen>,
    context: Context,
    partyRealtime: PartyRealtimeSession,
    partyLightFollowCoordinator: PartyLightFollowCoordinator,
    authRepository: DefaultAuthRepository,
    partyRepository: PartyRepository,
    mainHandler: Handler,
    selectedPartyRoomState: MutableState<PartyRoomSummary?>,
    partyJoinStatusState: MutableState<String>,
    partyActionBusyState: MutableState<Boolean>,
    authSessionState: MutableState<AuthSessionSnapshot>,
    pendingPartyJoinRoomState: MutableState<PartyRoomSummary?>,
    pendingLoginReturnState: MutableState<AppScreen>,
    partyRoomGenerationState: MutableIntState,
    partyControlStatusState: MutableState<String>,
    partyRoomDetailStatusState: MutableState<String>,
    partyRoomsState: MutableState<List<PartyRoomSummary>>,
    partyRoomMembersState: MutableState<List<PartyRoomMember>>,
) {
    // The layout review screen shows a placeholder private room and ignores submissions.
    PartyPasswordScreen(
        room = if (reviewScreen == "party_password_layout") PartyRoomSummary("layout", "私密房间布局预览", "", true, 0, 10) else selectedPartyRoomState.value,
        statusText = partyJoinStatusState.value,
        onBack = { currentScreenState.value = AppScreen.PartyRoomList },
        onSubmit = { password ->
            if (reviewScreen != "party_password_layout") {
                // The selection is read when the user submits, not when the screen is composed, so
                // the latest selected room is used.
                val room = selectedPartyRoomState.value
                // Without a selected room, no join is attempted. The user gets the message as both
                // status text and a toast.
                if (room == null) {
                    partyJoinStatusState.value = "请先从房间列表选择私密房间"
                    // The toast reads the status value assigned just above, so both show the same
                    // text.
                    Toast.makeText(context, partyJoinStatusState.value, Toast.LENGTH_SHORT).show()
                } else {
                    // Join with the non-null room and the password as entered. The busy flag
                    // passed here also drives the busy argument below.
                    joinPartyRoom(partyRealtime, partyLightFollowCoordinator, authRepository, partyRepository, partyActionBusyState, selectedPartyRoomState, authSessionState, partyJoinStatusState, pendingPartyJoinRoomState, pendingLoginReturnState, currentScreenState, partyRoomGenerationState, mainHandler, partyControlStatusState, partyRoomDetailStatusState, partyRoomsState, partyRoomMembersState, room, password)
                }
            }
        },
        busy = partyActionBusyState.value,
    )
}
