/*
 * Owns the party feature's shared state and wires it to the room actions and screens. PartyRoot
 * builds the repository, the light-follow coordinator and the realtime session, holds every party
 * state, and runs list, create, join, follow and leave through its own request helper or the
 * action functions. partyRoomSummary and partyRoomMembers turn the server's JSON into display
 * models. PartyRootContent switches on the current screen and hands each screen these holders, so
 * a change made by an action shows wherever it is read. Two counters, one for room requests and
 * one for quota reads, let late results be dropped.
 */
package com.belnefen.lightcontrol

import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightRgbColor
import android.content.Context
import android.os.Handler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.clickable
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.platform.LocalContext
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import com.belnefen.lightcontrol.devices.PartyDevicePresentation
import com.belnefen.lightcontrol.ui.screens.party.PartyRealtimeControlScreen
import com.belnefen.lightcontrol.ui.screens.party.PartySafetyDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.auth.AccountSessionAction
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import androidx.compose.runtime.mutableIntStateOf
import com.belnefen.lightcontrol.auth.AuthTokenStore
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.party.PartyCoverStatus
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyLightFollowListener
import com.belnefen.lightcontrol.data.party.PartyLightSyncStreamClient
import com.belnefen.lightcontrol.data.party.PartyQuota
import com.belnefen.lightcontrol.data.party.PartyReceipts
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRepository
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.network.ApiTransport
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** The party rooms' part of the root: its state holders, the realtime session and the room actions. */
internal class PartyRoot(
    context: Context,
    api: ApiTransport,
    internal val auth: DefaultAuthRepository,
    internal val handler: Handler,
    bleController: NativeLightBleController,
    tokens: AuthTokenStore,
    activeDeviceAddress: () -> String?,
) {
    internal val repository = PartyRepository(api)
    /**
     * The last fetched list; the list screen filters it for display and keeps its full size for
     * the counts.
     */
    val rooms = mutableStateOf<List<PartyRoomSummary>>(emptyList())
    val roomsStatus = mutableStateOf("")
    val selectedRoom = mutableStateOf<PartyRoomSummary?>(null)
    val members = mutableStateOf<List<PartyRoomMember>>(emptyList())
    val detailStatus = mutableStateOf("")
    val actionStatus = mutableStateOf("")
    val joinStatus = mutableStateOf("")
    val createStatus = mutableStateOf("")
    /**
     * Shows zeros until the first quota read succeeds.
     */
    val quota = mutableStateOf(PartyQuota(0, 0, 0))
    val quotaLoading = mutableStateOf(false)
    val quotaError = mutableStateOf("")
    /**
     * Quota reads check this counter instead of generation, so entering or leaving a room does not
     * drop a quota read, and a new quota read does not drop room requests.
     */
    val quotaGeneration = mutableIntStateOf(0)
    /**
     * Shared by create, join, save and delete; while it is set, room taps in the list are ignored.
     */
    val busy = mutableStateOf(false)
    val query = mutableStateOf("")
    val filter = mutableStateOf(R68PartyFilter.Latest)
    /**
     * Bumped on entering, closing and leaving a room; room requests started before a bump are
     * discarded on arrival.
     */
    val generation = mutableIntStateOf(0)
    val followStatus = mutableStateOf("")
    val controlStatus = mutableStateOf("")
    /**
     * These two flags open the leave dialog and the safety dialog in PartyRootContent.
     */
    val leaveChoices = mutableStateOf(false)
    val showSafety = mutableStateOf(false)
    /** A room a guest chose, waiting for the sign-in. */
    val pendingJoinRoom = mutableStateOf<PartyRoomSummary?>(null)
    /** A member's lights follow the room's light state (light-sync) on the phone's chosen light. */
    val follow = PartyLightFollowCoordinator(repository, PartyLightSyncStreamClient(tokens), bleController, activeDeviceAddress)
    /**
     * output unpacks a packed colour, so 0x3366FF gives red 0x33, green 0x66 and blue 0xFF. It
     * reports true only when this phone owns the room, a light address is set and the write
     * returned true. stopOutput turns the light off only for the owner. detail replaces members
     * only for the selected room and passes the current ones as known, so a detail without a list
     * keeps them.
     */
    val realtime: PartyRealtimeSession = PartyRealtimeSession(
        context,
        // The owner's chosen light shows the room's lighting as colour frames; a member's light
        // follows the room through the follow coordinator (light-sync).
        output = { rgb ->
            val color = LightRgbColor(rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF)
            realtime.view.value.owner &&
                activeDeviceAddress()?.let { bleController.write(it, LightCommand.SetColor(color), phoneFrame = true) } == true
        },
        stopOutput = { if (realtime.view.value.owner) activeDeviceAddress()?.let { bleController.write(it, LightCommand.TurnOff) } },
        detail = { roomId, detail -> if (roomId == selectedRoom.value?.id) members.value = members(detail, members.value) },
        api = api,
    )

    /** Runs a request for the signed-in user off the main thread and hands its result back on it. */
    private fun <T> request(
        onSignedOut: () -> Unit,
        call: (PartyRepository, String) -> T,
        done: (T, String) -> Unit,
    ) {
        // Without an account action, onSignedOut runs and no thread starts.
        val action: AccountSessionAction = auth.beginAccountAction() ?: return onSignedOut()
        val userId = action.session.userId.orEmpty()
        val session = repository.forSession(action.token, userId)
        thread(name = "BelnefenParty") {
            val result = call(session, userId)
            // Only the account is checked here, not the room generation, so list, create and leave
            // results apply even after the room changed.
            handler.post { if (auth.isSameAccountSession(action)) done(result, userId) }
        }
    }

    fun refreshRooms() = request({ roomsStatus.value = "登录后查看派对房间" }, { repo, _ -> repo.rooms() }) { result, userId ->
        when (result) {
            is ApiResult.Success -> {
                val rows = JSONObject(result.value).getJSONArray("data")
                // Each row is built with the requesting user's id, so isMine marks the rooms that
                // account hosts.
                rooms.value = (0 until rows.length()).map { summary(rows.getJSONObject(it), userId) }
                // An empty result shows the empty-list message; otherwise the status is cleared.
                roomsStatus.value = if (rooms.value.isEmpty()) "还没有房间，创建一个吧" else ""
            }
            is ApiResult.Failure -> roomsStatus.value = result.error.message
        }
    }

    /**
     * A function value, so the create screen can call it on open and pass it directly as its retry
     * action.
     */
    val refreshQuota = partyQuotaRefreshAction(auth, repository, quotaLoading, quotaError, quotaGeneration, handler, quota)

    fun create(title: String, isPrivate: Boolean, password: String?, capacity: Int, notice: String, hostName: String, opened: () -> Unit) {
        // busy is set before the request. It is cleared by the signed-out path, by a post as soon
        // as createRoom returns, and again in the callback.
        busy.value = true
        request({ busy.value = false }, { repo, _ -> repo.createRoom(title, "", isPrivate, password, capacity, notice, false, true, hostName).also { handler.post { busy.value = false } } }) { result, userId ->
            busy.value = false
            when (result) {
                is ApiResult.Success -> {
                    createStatus.value = ""
                    // The new room is entered first, so it is selected and its channel connects.
                    // Then the list and quota are read again, and opened switches screens.
                    enter(JSONObject(result.value).getJSONObject("data"), userId)
                    refreshRooms()
                    refreshQuota()
                    opened()
                }
                is ApiResult.Failure -> createStatus.value = "创建失败：${result.error.message}"
            }
        }
    }

    /** Joins a room with the states of the app's root; see joinPartyRoom. */
    fun join(
        room: PartyRoomSummary,
        password: String?,
        authSession: MutableState<AuthSessionSnapshot>,
        pendingLoginReturn: MutableState<AppScreen>,
        currentScreen: MutableState<AppScreen>,
    ) {
        // An earlier action message is cleared so it does not show over the joined room.
        actionStatus.value = ""
        joinPartyRoom(
            realtime, follow, auth, repository, busy, selectedRoom, authSession, joinStatus, pendingJoinRoom,
            pendingLoginReturn, currentScreen, generation, handler, controlStatus, detailStatus, rooms, members, room, password,
        )
    }

    private fun enter(data: JSONObject, userId: String) {
        actionStatus.value = ""
        enterPartyRoom(data, userId, auth, realtime, selectedRoom, members, detailStatus, generation)
    }

    /** The member's light follows the room's light state until the room is left or follow is paused. */
    fun startFollow() {
        // Without a selected room or an account action this returns and leaves followStatus
        // unchanged.
        val room = selectedRoom.value ?: return
        val action = auth.beginAccountAction() ?: return
        // Every status the coordinator reports is written into followStatus.
        follow.start(room.id, action.token, object : PartyLightFollowListener {
            override fun onStatus(message: String) {
                followStatus.value = message
            }
        })
    }

    /** A member leaves the room on the server; the owner only closes it here and keeps it open. */
    fun leave(owner: Boolean, left: () -> Unit) {
        // The room is captured before the selection is cleared, for the leave request below.
        val room = selectedRoom.value
        realtime.end()
        follow.stop()
        // Ending the session, stopping follow and bumping the generation all come before clearing
        // the selection, so room requests still in flight are dropped.
        generation.intValue += 1
        selectedRoom.value = null
        members.value = emptyList()
        // Only a member with a room tells the server. The outcome is ignored apart from refreshing
        // the list, and a signed-out member is skipped silently.
        if (room != null && !owner) request({}, { repo, _ -> repo.leave(room.id) }) { _, _ -> refreshRooms() }
        // left runs right away, without waiting for the server.
        left()
    }

    private fun summary(o: JSONObject, userId: String) = partyRoomSummary(o, userId)

    /**
     * The host is read from the selected room at call time, so roles follow the room that is
     * currently open.
     */
    private fun members(o: JSONObject, known: List<PartyRoomMember>) = partyRoomMembers(o, selectedRoom.value?.hostUserId, known)
}

internal fun partyRoomSummary(o: JSONObject, userId: String?): PartyRoomSummary {
        // Either host key is accepted, and a blank host becomes null. isMine then needs a non-null
        // host equal to userId, so a room with no host id is never marked as mine, even for an
        // empty userId.
        val host = o.optString("hostUserId", o.optString("hostUserID")).ifBlank { null }
        // id and title are required, because getString throws when either is missing. Other fields
        // fall back: allowLightFollow to true, a blank notice to a fixed default text and blank
        // timestamps to null.
        return PartyRoomSummary(
            id = o.getString("id"),
            name = o.getString("title"),
            hostName = o.optString("hostName", o.optString("host")),
            isPrivate = o.optBoolean("isPrivate"),
            password = o.optString("password"),
            onlineCount = o.optInt("persons"),
            capacity = o.optInt("capacity"),
            hostUserId = host,
            createdAt = o.optString("createdAt").ifBlank { null },
            updatedAt = o.optString("updatedAt").ifBlank { null },
            isMine = host != null && host == userId,
            allowLightFollow = o.optBoolean("allowLightFollow", true),
            notice = o.optString("notice").ifBlank { "欢迎进入房间，跟随房主一起点亮现场氛围。" },
            coverAsset = o.optString("coverAsset"),
            coverStatus = PartyCoverStatus.parse(o),
        )
    }

/** Members as the room or the channel lists them; a detail without a list keeps the known ones. */
internal fun partyRoomMembers(o: JSONObject, host: String?, known: List<PartyRoomMember>): List<PartyRoomMember> {
        // A missing members array returns known unchanged, while a present one, even an empty one,
        // replaces it; [] gives an empty list.
        val rows: JSONArray = o.optJSONArray("members") ?: return known
        return (0 until rows.length()).map {
            val row = rows.getJSONObject(it)
            val id = row.optString("id")
            // A blank name gets a fixed fallback. A blank role is derived by comparing the member
            // id with host, which gives either the host label or the member label.
            PartyRoomMember(id, row.optString("name").ifBlank { "夭光用户" }, row.optString("role").ifBlank { if (id == host) "房主" else "成员" })
        }
}

/** The party screens in the root's switch. */
@Composable
internal fun PartyRootContent(
    party: PartyRoot,
    currentScreen: MutableState<AppScreen>,
    authSession: MutableState<AuthSessionSnapshot>,
    pendingLoginReturn: MutableState<AppScreen>,
    reviewScreen: String,
    activeDeviceName: MutableState<String>,
    isBleReady: MutableState<Boolean>,
    deviceSwitchReturnScreen: MutableState<AppScreen>,
    partyBack: PartySessionAction,
) {
    // The snapshot is read once per composition and shared by every branch below.
    val session = authSession.value
    // The trailing Unit discards whatever partyBack returns, so navigateBack fits the screens' ()
    // -> Unit callbacks.
    val navigateBack = { partyBack(); Unit }
    // Signing in remembers the current screen so the login can return to it.
    val signIn = {
        pendingLoginReturn.value = currentScreen.value
        currentScreen.value = AppScreen.Login
    }
    val openInfo = { currentScreen.value = AppScreen.PartyRoomInfo }
    val memberName = session.displayName ?: "夭光用户"
    when (currentScreen.value) {
        AppScreen.PartyRoomList -> {
            // Keyed on sign-in state, the list is fetched when this screen appears and again
            // whenever sign-in state changes while it shows.
            LaunchedEffect(session.isLoggedIn) { party.refreshRooms() }
            PartyRoomListScreen(
                party,
                loggedIn = session.isLoggedIn,
                onBack = navigateBack,
                onSignIn = signIn,
                onCreate = { currentScreen.value = AppScreen.PartyCreateRoom },
                onRoom = { room ->
                    party.joinStatus.value = ""
                    party.selectedRoom.value = room
                    when {
                        // selectedRoom is set before either branch, so the password screen knows
                        // which room it is for. A private room the user does not host asks for a
                        // password; public rooms and the user's own private rooms join with a null
                        // password.
                        room.isPrivate && !room.isMine -> currentScreen.value = AppScreen.PartyPassword
                        else -> party.join(room, null, authSession, pendingLoginReturn, currentScreen)
                    }
                },
            )
        }
        AppScreen.PartyCreateRoom -> {
            // The quota is read when this screen opens and again on any change in sign-in state.
            LaunchedEffect(session.isLoggedIn) { party.refreshQuota() }
            // A guest's create tap goes to sign-in through onCreate. A signed-in user creates with
            // the display name as host name, and openInfo shows the new room once it has been
            // entered.
            PartyCreateRoomScreen(
                onBack = navigateBack,
                status = party.createStatus.value,
                quota = party.quota.value,
                quotaLoading = party.quotaLoading.value,
                quotaError = party.quotaError.value,
                onRetryQuota = party.refreshQuota,
                busy = party.busy.value,
                currentUserLoggedIn = session.isLoggedIn,
                onRefresh = { currentScreen.value = AppScreen.PartyRoomList },
                onOpenPartyPassword = { currentScreen.value = AppScreen.PartyPassword },
                onCreate = signIn,
                onCreateRoom = { title, isPrivate, password, capacity, notice ->
                    party.create(title, isPrivate, password, capacity, notice, memberName, openInfo)
                },
            )
        }
        AppScreen.PartyPassword -> PartyPasswordContent(
            reviewScreen, currentScreen, LocalContext.current, party.realtime, party.follow, party.auth, party.repository,
            party.handler, party.selectedRoom, party.joinStatus, party.busy, authSession, party.pendingJoinRoom,
            pendingLoginReturn, party.generation, party.controlStatus, party.detailStatus, party.rooms, party.members,
        )
        AppScreen.PartySettings -> PartyRoomSettingsContent(
            party.selectedRoom.value, reviewScreen == "party_settings_layout", currentScreen, party.auth, party.repository,
            party.handler, party.realtime, party.follow, authSession, party.actionStatus, party.selectedRoom, party.busy,
            party.generation, party.rooms, party.detailStatus, party.members, party.followStatus, party.controlStatus,
        )
        AppScreen.PartyRoomControl -> {
            val room = party.selectedRoom.value
            // Only the host, matched by user id, gets the control screen here; anyone else falls
            // to the follow branch.
            if (room != null && room.hostUserId == session.userId) {
                // The device list holds only the active light's name while BLE is ready, and is
                // empty otherwise.
                PartyRealtimeControlScreen(
                    party.realtime,
                    PartyDevicePresentation.resolve(
                        emptyList(), emptyList(), listOfNotNull(activeDeviceName.value.takeIf { isBleReady.value }),
                        emptyList(), "",
                    ),
                    onBack = navigateBack,
                    onChooseDevice = {
                        deviceSwitchReturnScreen.value = AppScreen.PartyRoomControl
                        currentScreen.value = AppScreen.DeviceSwitch
                    },
                )
            } else {
                // A member's "follow" starts the light following the room again and stays in the room.
                LaunchedEffect(room?.id) {
                    // Keyed on the room id, this runs once per visit to the control screen: follow
                    // starts (or returns early without a room) and the screen switches back to
                    // room info.
                    party.startFollow()
                    currentScreen.value = AppScreen.PartyRoomInfo
                }
            }
        }
        else -> {
            // Collecting the view makes the info screen recompose whenever the realtime session's
            // view changes.
            val view = party.realtime.view.collectAsState()
            val room = party.selectedRoom.value
            val owner = room != null && room.hostUserId == session.userId
            // PartyRoomInfoLambda returns a composable that is invoked at once with the trailing
            // ().
            PartyRoomInfoLambda(
                room, owner, reviewScreen.startsWith("party_") && reviewScreen.endsWith("_layout"), party.realtime, 6,
                reviewScreen, currentScreen, party.auth, party.repository, party.handler, party.follow,
                deviceSwitchReturnScreen, view, party.members, party.detailStatus, party.actionStatus, activeDeviceName,
                isBleReady, party.busy, party.leaveChoices, party.selectedRoom, party.generation, authSession, party.rooms,
                party.showSafety, party.followStatus, party.controlStatus, pendingLoginReturn, party.joinStatus,
            )()
            if (party.leaveChoices.value) {
                AlertDialog(
                    onDismissRequest = { party.leaveChoices.value = false },
                    confirmButton = {
                        TextButton({
                            party.leaveChoices.value = false
                            // An owner only closes the page here and the room stays; a member also
                            // leaves on the server.
                            party.leave(owner) { currentScreen.value = AppScreen.PartyRoomList }
                        }) { Text(if (owner) "关闭房间" else "离开房间") }
                    },
                    dismissButton = { TextButton({ party.leaveChoices.value = false }) { Text("留在房间") } },
                    title = { Text(if (owner) "关闭房间页面？" else "离开房间？") },
                    text = { Text(if (owner) "房间会保留，成员仍可进入；灯光控制将断开。" else "离开后不再跟随房主灯光。") },
                )
            }
            if (party.showSafety.value) {
                val userId = session.userId.orEmpty()
                // The repository gets its token from a new account action on each composition, or
                // an empty token when none begins. isCurrent stays true only while the dialog is
                // open and the same user is signed in.
                PartySafetyDialog(
                    repository = party.repository.forSession(party.auth.beginAccountAction()?.token.orEmpty(), userId),
                    userId = userId,
                    members = party.members.value.map { it.id to it.name },
                    roomId = room?.id,
                    isCurrent = { party.showSafety.value && authSession.value.userId == userId },
                    onLeftRooms = { left ->
                        // Blocking took this user out of the room it was in.
                        if (room != null && room.id in left) {
                            // showSafety is reset first because the flag lives in PartyRoot, so
                            // the dialog would otherwise open again on the next room page.
                            party.showSafety.value = false
                            party.leave(owner) { currentScreen.value = AppScreen.PartyRoomList }
                        } else party.refreshRooms()
                    },
                    onClose = { party.showSafety.value = false },
                )
            }
        }
    }
}

/** The room list: search and filters over the rooms, a room opens on tap, and a new one is created. */
@Composable
internal fun PartyRoomListScreen(
    party: PartyRoot,
    loggedIn: Boolean,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    onCreate: () -> Unit,
    onRoom: (PartyRoomSummary) -> Unit,
) {
    val accent = LocalPartyAccentColor.current
    // The query and filter are held in PartyRoot, so they persist across screens; the bar receives
    // both the total count and the visible count.
    val visible = r68FilterPartyRooms(party.rooms.value, party.query.value, party.filter.value)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { IosTopBar("派对房间", onBack) }
        item {
            R68PartySearchAndFilters(
                party.query.value, party.filter.value, party.rooms.value.size, visible.size,
                { party.query.value = it }, { party.filter.value = it }, accent,
            )
        }
        item {
            // Signed-in users get the create action and guests get the sign-in action, in the same
            // slot.
            if (loggedIn) PartyGradientButton("创建房间", onClick = onCreate)
            else PartyGradientButton("登录后进入派对", onClick = onSignIn)
        }
        if (party.roomsStatus.value.isNotBlank()) item { Text(party.roomsStatus.value, color = muted, fontSize = 13.sp) }
        // Rows are keyed by room id, and taps are ignored while busy, so a second join cannot
        // start during one.
        items(visible, key = { it.id }) { room ->
            GlassCard(Modifier.clickable(enabled = !party.busy.value) { onRoom(room) }) {
                // PartyRoomInfoGlassContent returns a content function, which is applied to the
                // card's scope with (this).
                PartyRoomInfoGlassContent(room, room.isMine, accent)(this)
            }
        }
        // Join errors show below the rooms and stay until the next room tap clears them.
        if (party.joinStatus.value.isNotBlank()) {
            item { Row { Text(party.joinStatus.value, color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold) } }
        }
    }
}
