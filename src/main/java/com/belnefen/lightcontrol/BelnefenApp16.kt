/*
 * Handles party navigation and room creation for the app's root screen, all through Compose state
 * holders supplied by the caller. Back navigation and opening the room list are passed straight to
 * top-level functions with the same names. Both create-room entry points send a guest to Login and
 * first store PartyCreateRoom in pendingLoginReturn. Room creation runs on a worker thread and
 * posts its result to mainHandler, which drops the result if the account session or
 * partyRoomGeneration has changed in the meantime. PartyQuotaLoader wraps refreshPartyQuota so it
 * can be passed around as a plain no-argument function.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyQuota
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRealtimeView
import com.belnefen.lightcontrol.data.party.PartyRepository
import com.belnefen.lightcontrol.network.ApiResult
import kotlin.concurrent.thread
import org.json.JSONObject

/** The root's party navigation and create-room actions that BelnefenAppLambda162 calls with its holders. */
internal object BelnefenApp16 {
    /**
     * Passes every argument through unchanged, in the same order, to the top-level
     * navigateBackInApp. The fully qualified name is required because an unqualified call inside
     * this object would resolve to this member and recurse forever.
     */
    fun navigateBackInApp(
        context: Context,
        authRepository: DefaultAuthRepository,
        currentScreen: MutableState<AppScreen>,
        selectedTab: MutableIntState,
        tutorialReturnScreen: State<AppScreen?>,
        partyRealtimeView: State<PartyRealtimeView>,
        partyRealtime: PartyRealtimeSession,
        partyLightFollowCoordinator: PartyLightFollowCoordinator,
        partyFollowStatus: MutableState<in String>,
        partyControlStatus: MutableState<in String>,
        selectedPartyRoom: State<PartyRoomSummary?>,
        profileReturnScreen: State<AppScreen?>,
        connectionSelfCheckReturnScreen: State<AppScreen?>,
        suppressNextMyDevicesBack: MutableState<Boolean>,
        feedbackReturnScreen: State<AppScreen?>,
        feedbackInitialCategory: MutableState<in String>,
        feedbackInitialDescription: MutableState<in String>,
        privacyReturnScreen: State<AppScreen?>,
        privacyResumeDocumentTitle: MutableState<in String>,
        tutorialFavoritesReturnScreen: State<AppScreen?>,
        pendingLoginReturn: State<AppScreen?>,
        pendingPartyJoinRoom: MutableState<PartyRoomSummary?>,
        loginActionStatus: MutableState<in String>,
        accountManagementReturnScreen: State<AppScreen?>,
        partyLeaveChoices: MutableState<Boolean>,
        deviceReturnScreen: State<AppScreen?>,
        deviceSwitchReturnScreen: State<AppScreen?>,
    ) = com.belnefen.lightcontrol.navigateBackInApp(
        context, authRepository, currentScreen, selectedTab, tutorialReturnScreen, partyRealtimeView, partyRealtime,
        partyLightFollowCoordinator, partyFollowStatus, partyControlStatus, selectedPartyRoom, profileReturnScreen,
        connectionSelfCheckReturnScreen, suppressNextMyDevicesBack, feedbackReturnScreen, feedbackInitialCategory,
        feedbackInitialDescription, privacyReturnScreen, privacyResumeDocumentTitle, tutorialFavoritesReturnScreen,
        pendingLoginReturn, pendingPartyJoinRoom, loginActionStatus, accountManagementReturnScreen, partyLeaveChoices,
        deviceReturnScreen, deviceSwitchReturnScreen,
    )

    /**
     * Passes its arguments straight to the top-level openPartyListProtected, qualified for the
     * same reason as navigateBackInApp.
     */
    fun openPartyListProtected(
        currentSession: MutableState<AuthSessionSnapshot>,
        selectedTab: MutableIntState,
        authRepository: DefaultAuthRepository,
        partyRepository: PartyRepository,
        partyRoomsStatus: MutableState<String>,
        currentScreen: MutableState<AppScreen>,
        partyListGeneration: MutableIntState,
        mainHandler: Handler,
        partyQuota: State<PartyQuota?>,
        partyRooms: State<List<PartyRoomSummary>?>,
        pendingLoginReturn: MutableState<in AppScreen>,
    ) = com.belnefen.lightcontrol.openPartyListProtected(
        currentSession, selectedTab, authRepository, partyRepository, partyRoomsStatus, currentScreen, partyListGeneration,
        mainHandler, partyQuota, partyRooms, pendingLoginReturn,
    )

    /** Opens the create-room screen; a guest signs in first and comes back to it. */
    fun openPartyCreateProtected(
        currentSession: MutableState<AuthSessionSnapshot>,
        selectedTab: MutableIntState,
        currentScreen: MutableState<AppScreen>,
        partyCreateStatus: MutableState<String>,
        pendingLoginReturn: MutableState<in AppScreen>,
        pendingPartyJoinRoom: MutableState<PartyRoomSummary?>,
    ) {
        // A guest never reaches the create screen directly; this is the same guard that
        // createPartyRoom applies again when the room is actually submitted.
        if (!currentSession.value.isLoggedIn) {
            // Clears any pending join room so that the create screen is the only return target
            // recorded for after sign-in.
            pendingPartyJoinRoom.value = null
            pendingLoginReturn.value = AppScreen.PartyCreateRoom
            currentScreen.value = AppScreen.Login
            return
        }
        // Clears the status before the screen shows, so an earlier "创建失败" message does not appear
        // when the form is reopened.
        partyCreateStatus.value = ""
        currentScreen.value = AppScreen.PartyCreateRoom
    }

    /**
     * Creates a room for the signed-in user (a guest signs in first). The new room is entered and
     * shown, or the room list shows; with refreshRoomsAfterCreate the list is read again first.
     */
    fun createPartyRoom(
        authRepository: DefaultAuthRepository,
        partyRepository: PartyRepository,
        authSessionState: MutableState<AuthSessionSnapshot>,
        partyCreateStatus: MutableState<String>,
        pendingLoginReturn: MutableState<in AppScreen>,
        pendingPartyJoinRoom: MutableState<PartyRoomSummary?>,
        currentScreen: MutableState<AppScreen>,
        partyActionBusy: MutableState<Boolean>,
        partyRoomGeneration: MutableIntState,
        mainHandler: Handler,
        partyLightFollowCoordinator: PartyLightFollowCoordinator,
        selectedPartyRoom: MutableState<PartyRoomSummary?>,
        partyRooms: MutableState<in List<PartyRoomSummary>>,
        partyJoinStatus: MutableState<String>,
        partyFollowStatus: MutableState<String>,
        partyControlStatus: MutableState<String>,
        partyRealtime: PartyRealtimeSession,
        partyRoomDetailStatus: MutableState<in String>,
        partyRoomMembers: MutableState<in List<PartyRoomMember>>,
        title: String,
        isPrivate: Boolean,
        password: String?,
        maxMembers: Int,
        followNotice: String,
        enterRoomAfterCreate: Boolean,
        refreshRoomsAfterCreate: Boolean,
    ) {
        // The action returned here is kept and later checked with isSameAccountSession. A null
        // action is handled the same way as a logged-out session: both go to Login with a return
        // to PartyCreateRoom.
        val action = authRepository.beginAccountAction()
        if (action == null || !authSessionState.value.isLoggedIn) {
            pendingPartyJoinRoom.value = null
            pendingLoginReturn.value = AppScreen.PartyCreateRoom
            currentScreen.value = AppScreen.Login
            return
        }
        // A session without a user id continues with an empty string rather than stopping.
        val userId = action.session.userId.orEmpty()
        val session = partyRepository.forSession(action.token, userId)
        // If the session has no display name, a fixed fallback name is sent as the host name.
        val hostName = authSessionState.value.displayName ?: "夭光用户"
        // Takes a snapshot of the generation counter. If the counter changes before the reply
        // arrives, the reply is ignored, so a slow create cannot overwrite a room that was opened
        // later.
        val generation = partyRoomGeneration.intValue
        // The busy flag is set on the main thread before the worker starts. It is cleared in the
        // posted block before the staleness check, so it resets even when the result is discarded.
        partyActionBusy.value = true
        partyCreateStatus.value = ""
        thread(name = "BelnefenPartyCreate") {
            val result = session.createRoom(title, "", isPrivate, password, maxMembers, followNotice, false, true, hostName)
            // The room list is read again only when it was requested and the create succeeded; in
            // every other case rooms stays null and partyRooms is left unchanged.
            val rooms = if (refreshRoomsAfterCreate && result is ApiResult.Success) session.rooms() else null
            // All holder updates happen inside this post, so Compose state is only written from
            // the main thread.
            mainHandler.post {
                partyActionBusy.value = false
                // The result is dropped if the account session changed or the room generation
                // moved since the request started.
                if (!authRepository.isSameAccountSession(action) || generation != partyRoomGeneration.intValue) return@post
                when (result) {
                    is ApiResult.Failure -> partyCreateStatus.value = "创建失败：${result.error.message}"
                    is ApiResult.Success -> {
                        // A failed list refresh is silently ignored; the room still counts as
                        // created, and the flow continues to the list screen or into the room.
                        if (rooms is ApiResult.Success) {
                            // The reply must contain a "data" array. getJSONArray throws
                            // JSONException if it is missing, and nothing here catches it.
                            val rows = JSONObject(rooms.value).getJSONArray("data")
                            // Replaces the whole list. Each row is converted by partyRoomSummary
                            // together with the current user id.
                            partyRooms.value = (0 until rows.length()).map { partyRoomSummary(rows.getJSONObject(it), userId) }
                        }
                        // With enterRoomAfterCreate false, the user lands on the room list and the
                        // new room is not joined.
                        if (!enterRoomAfterCreate) {
                            currentScreen.value = AppScreen.PartyRoomList
                            return@post
                        }
                        // Stops any light-follow from a previous room, with an empty status text,
                        // before the new room is entered.
                        stopPartyLightFollow(partyRealtime, partyLightFollowCoordinator, partyFollowStatus, partyControlStatus, "")
                        partyJoinStatus.value = ""
                        // Passes the created room's "data" object to enterPartyRoom, which fills
                        // selectedPartyRoom, the member list and the detail status. This throws if
                        // the reply has no such object.
                        enterPartyRoom(
                            JSONObject(result.value).getJSONObject("data"), userId, authRepository, partyRealtime, selectedPartyRoom,
                            partyRoomMembers, partyRoomDetailStatus, partyRoomGeneration,
                        )
                        // The screen switches only after enterPartyRoom has filled the room
                        // holders.
                        currentScreen.value = AppScreen.PartyRoomInfo
                    }
                }
            }
        }
    }
}

/** Reads the day's room-creation quota into the given holders each time it is invoked (see refreshPartyQuota). */
internal class PartyQuotaLoader(
    private val authRepository: DefaultAuthRepository,
    private val partyRepository: PartyRepository,
    private val partyQuotaLoading: MutableState<Boolean>,
    private val partyQuotaError: MutableState<in String>,
    private val partyQuotaGeneration: MutableIntState,
    private val mainHandler: Handler,
    private val partyQuota: MutableState<in PartyQuota>,
) : () -> Unit {
    /**
     * Keeps no state of its own. Each call starts a new refreshPartyQuota with the captured
     * holders, so invoking it twice starts two refreshes.
     */
    override fun invoke() = refreshPartyQuota(
        authRepository, partyRepository, partyQuotaLoading, partyQuotaError, partyQuotaGeneration, mainHandler, partyQuota,
    )
}
