/*
 * Renders the party room info screen from shared app state and turns its user actions into writes
 * on that state. Values given to the constructor stay fixed for the instance, while the
 * MutableState and State holders are read inside the composable, so Compose recomposes when they
 * change. When previewOnly is set, the screen gets fixed offline labels and placeholder members,
 * and every callback except back does nothing. Back with a live room raises partyLeaveChoices
 * instead of navigating. Back in preview, or with no room, returns to the room list.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRealtimeView
import com.belnefen.lightcontrol.data.party.PartyRepository

/**
 * Holds the room, owner flag and preview flag as plain values, so a change to any of them needs a
 * new instance; the state holders are shared with the rest of the app and are both read and
 * written here.
 */
internal class PartyRoomInfoLambda(
    private val currentPartyRoom: PartyRoomSummary?,
    private val isPartyOwner: Boolean,
    private val previewOnly: Boolean,
    private val partyRealtime: PartyRealtimeSession,
    private val previewMemberCount: Int,
    private val reviewScreen: String,
    private val currentScreen: MutableState<AppScreen>,
    private val authRepository: DefaultAuthRepository,
    private val partyRepository: PartyRepository,
    private val mainHandler: Handler,
    private val partyLightFollowCoordinator: PartyLightFollowCoordinator,
    private val deviceSwitchReturnScreen: MutableState<AppScreen>,
    private val partyRealtimeView: State<PartyRealtimeView>,
    private val partyRoomMembers: MutableState<List<PartyRoomMember>>,
    private val partyRoomDetailStatus: MutableState<String>,
    private val partyRoomActionStatus: MutableState<String>,
    private val activeDeviceName: MutableState<String>,
    private val isBleReady: MutableState<Boolean>,
    private val partyActionBusy: MutableState<Boolean>,
    private val partyLeaveChoices: MutableState<Boolean>,
    private val selectedPartyRoom: MutableState<PartyRoomSummary?>,
    private val partyRoomGeneration: MutableIntState,
    private val authSession: MutableState<AuthSessionSnapshot>,
    private val partyRooms: MutableState<List<PartyRoomSummary>>,
    private val partyShowSafety: MutableState<Boolean>,
    private val partyFollowStatus: MutableState<String>,
    private val partyControlStatus: MutableState<String>,
    private val pendingLoginReturn: MutableState<AppScreen>,
    private val partyJoinStatus: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The status line picks one of three texts: the fixed preview label, the realtime output
        // once connected, or the connection text before that. The local device name is sent only
        // while isBleReady is true, and is null otherwise.
        PartyRoomInfoScreen(
            room = currentPartyRoom,
            isOwner = isPartyOwner,
            statusText = if (previewOnly) "离线布局预览"
            else if (partyRealtimeView.value.connected) partyRealtimeView.value.output
            else partyRealtimeView.value.connection,
            realtime = partyRealtime,
            // In layout preview, fabricate placeholder members; the first one is shown as the owner
            members =
                if (previewOnly) (1..previewMemberCount).map { index -> PartyRoomMember("layout-$index", if (index == 1) "布局预览" else "成员 $index", if (index == 1) "房主" else "成员") }
                else partyRoomMembers.value,
            memberStatus = when {
                // reviewScreen chooses the preview member status: "party_members_loading_layout"
                // gives the syncing text, "party_members_failed_layout" the failure sample, and
                // any other value a blank text.
                previewOnly && reviewScreen == "party_members_loading_layout" -> "同步中"
                previewOnly && reviewScreen == "party_members_failed_layout" -> "成员同步失败：离线样例"
                previewOnly -> ""
                else -> partyRoomDetailStatus.value
            },
            actionStatus = if (previewOnly) "" else partyRoomActionStatus.value,
            localDeviceName = if (previewOnly) null else activeDeviceName.value.takeIf { isBleReady.value },
            actionBusy = partyActionBusy.value,
            layoutPreview = previewOnly,
            onBack = {
                if (!previewOnly && currentPartyRoom != null) partyLeaveChoices.value = true
                else currentScreen.value = AppScreen.PartyRoomList
            },
            onRetryMembers = {
                if (!previewOnly) {
                    // Retry passes the selected room, the generation counter and the status and
                    // member holders to refreshSelectedPartyRoomDetail; the screen sees any result
                    // only through the holders it reads on recomposition.
                    refreshSelectedPartyRoomDetail(authRepository, partyRepository, selectedPartyRoom, partyRoomDetailStatus, partyRoomGeneration, mainHandler, partyRealtime, authSession, partyRooms, partyRoomMembers, currentScreen)
                }
            },
            onSettings = {
                if (!previewOnly) {
                    currentScreen.value = AppScreen.PartySettings
                }
            },
            onSafetyClick = { if (!previewOnly) partyShowSafety.value = true },
            onDeviceClick = {
                if (!previewOnly) {
                    // Light follow is stopped with an explanatory status before the screen is
                    // left, and then the return target is set before the screen switches.
                    stopPartyLightFollow(partyRealtime, partyLightFollowCoordinator, partyFollowStatus, partyControlStatus, "切换设备时已暂停 Party 跟随")
                    // PartyRoomInfo is recorded here so the device switch flow has this screen as
                    // its return target.
                    deviceSwitchReturnScreen.value = AppScreen.PartyRoomInfo
                    currentScreen.value = AppScreen.DeviceSwitch
                }
            },
            onPartyControlClick = {
                if (!previewOnly) {
                    // Opening control hands over the login-return and join-status holders along
                    // with the selected room and session.
                    openPartyControl(selectedPartyRoom, authSession, partyControlStatus, pendingLoginReturn, currentScreen, partyJoinStatus)
                }
            }
        )
    }
}
