package com.belnefen.lightcontrol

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
import androidx.compose.material3.Text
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
import com.belnefen.lightcontrol.data.party.PartyCoverStatus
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
    private val auth: DefaultAuthRepository,
    private val handler: Handler,
) {
    private val repository = PartyRepository(api)
    val rooms = mutableStateOf<List<PartyRoomSummary>>(emptyList())
    val roomsStatus = mutableStateOf("")
    val selectedRoom = mutableStateOf<PartyRoomSummary?>(null)
    val members = mutableStateOf<List<PartyRoomMember>>(emptyList())
    val detailStatus = mutableStateOf("")
    val actionStatus = mutableStateOf("")
    val joinStatus = mutableStateOf("")
    val createStatus = mutableStateOf("")
    val quota = mutableStateOf<PartyQuota?>(null)
    val quotaLoading = mutableStateOf(false)
    val quotaError = mutableStateOf("")
    val busy = mutableStateOf(false)
    val query = mutableStateOf("")
    val filter = mutableStateOf(R68PartyFilter.Latest)
    val realtime = PartyRealtimeSession(
        context,
        // No light is joined to the party yet: output reports that none took the colour.
        output = { false },
        stopOutput = {},
        detail = { roomId, detail -> if (roomId == selectedRoom.value?.id) members.value = members(detail, members.value) },
        api = api,
    )

    /** Runs a request for the signed-in user off the main thread and hands its result back on it. */
    private fun <T> request(
        onSignedOut: () -> Unit,
        call: (PartyRepository, String) -> T,
        done: (T, String) -> Unit,
    ) {
        val action: AccountSessionAction = auth.beginAccountAction() ?: return onSignedOut()
        val userId = action.session.userId.orEmpty()
        val session = repository.forSession(action.token, userId)
        thread(name = "BelnefenParty") {
            val result = call(session, userId)
            handler.post { if (auth.isSameAccountSession(action)) done(result, userId) }
        }
    }

    fun refreshRooms() = request({ roomsStatus.value = "登录后查看派对房间" }, { repo, _ -> repo.rooms() }) { result, userId ->
        when (result) {
            is ApiResult.Success -> {
                val rows = JSONObject(result.value).getJSONArray("data")
                rooms.value = (0 until rows.length()).map { summary(rows.getJSONObject(it), userId) }
                roomsStatus.value = if (rooms.value.isEmpty()) "还没有房间，创建一个吧" else ""
            }
            is ApiResult.Failure -> roomsStatus.value = result.error.message
        }
    }

    fun refreshQuota() {
        quotaLoading.value = true
        request({ quotaLoading.value = false }, { repo, _ -> repo.roomQuota() }) { result, _ ->
            quotaLoading.value = false
            when (result) {
                is ApiResult.Success -> {
                    quota.value = PartyReceipts.quota(result.value)
                    quotaError.value = ""
                }
                is ApiResult.Failure -> quotaError.value = result.error.message
            }
        }
    }

    fun create(title: String, isPrivate: Boolean, password: String?, capacity: Int, notice: String, hostName: String, opened: () -> Unit) {
        busy.value = true
        request({ busy.value = false }, { repo, _ -> repo.createRoom(title, "", isPrivate, password, capacity, notice, false, true, hostName) }) { result, userId ->
            busy.value = false
            when (result) {
                is ApiResult.Success -> {
                    createStatus.value = ""
                    enter(JSONObject(result.value).getJSONObject("data"), userId)
                    refreshRooms()
                    refreshQuota()
                    opened()
                }
                is ApiResult.Failure -> createStatus.value = "创建失败：${result.error.message}"
            }
        }
    }

    fun join(room: PartyRoomSummary, password: String?, memberName: String, opened: () -> Unit) {
        busy.value = true
        joinStatus.value = ""
        request({ busy.value = false }, { repo, _ -> repo.join(room.id, memberName, password) }) { result, userId ->
            busy.value = false
            when (result) {
                is ApiResult.Success -> {
                    enter(JSONObject(result.value).getJSONObject("data"), userId)
                    opened()
                }
                is ApiResult.Failure -> joinStatus.value = result.error.message
            }
        }
    }

    private fun enter(data: JSONObject, userId: String) {
        val room = summary(data, userId)
        selectedRoom.value = room
        members.value = members(data, emptyList())
        detailStatus.value = ""
        actionStatus.value = ""
        val action = auth.beginAccountAction() ?: return
        realtime.connect(room.id, room.hostUserId == userId, action.token, userId) {
            auth.isSameAccountSession(action) && selectedRoom.value?.id == room.id
        }
    }

    fun refreshDetail() {
        val room = selectedRoom.value ?: return
        detailStatus.value = "同步中"
        request({}, { repo, _ -> repo.room(room.id) }) { result, _ ->
            when (result) {
                is ApiResult.Success -> {
                    members.value = members(JSONObject(result.value).getJSONObject("data"), emptyList())
                    detailStatus.value = ""
                }
                is ApiResult.Failure -> detailStatus.value = "成员同步失败：${result.error.message}"
            }
        }
    }

    /** A member leaves the room on the server; the owner only closes it here and keeps it open. */
    fun leave(owner: Boolean, left: () -> Unit) {
        val room = selectedRoom.value
        realtime.end()
        selectedRoom.value = null
        members.value = emptyList()
        if (room != null && !owner) request({}, { repo, _ -> repo.leave(room.id) }) { _, _ -> refreshRooms() }
        left()
    }

    private fun summary(o: JSONObject, userId: String): PartyRoomSummary {
        val host = o.optString("hostUserId", o.optString("hostUserID")).ifBlank { null }
        return PartyRoomSummary(
            id = o.getString("id"),
            name = o.getString("title"),
            hostName = o.optString("hostName", o.optString("host")),
            isPrivate = o.optBoolean("isPrivate"),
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
    private fun members(o: JSONObject, known: List<PartyRoomMember>): List<PartyRoomMember> {
        val rows: JSONArray = o.optJSONArray("members") ?: return known
        val host = selectedRoom.value?.hostUserId
        return (0 until rows.length()).map {
            val row = rows.getJSONObject(it)
            val id = row.optString("id")
            PartyRoomMember(id, row.optString("name").ifBlank { "夭光用户" }, row.optString("role").ifBlank { if (id == host) "房主" else "成员" })
        }
    }
}

/** The party screens in the root's switch. */
@Composable
internal fun PartyRootContent(
    party: PartyRoot,
    currentScreen: MutableState<AppScreen>,
    authSession: MutableState<AuthSessionSnapshot>,
    pendingLoginReturn: MutableState<AppScreen>,
) {
    val session = authSession.value
    val signIn = {
        pendingLoginReturn.value = currentScreen.value
        currentScreen.value = AppScreen.Login
    }
    val openInfo = { currentScreen.value = AppScreen.PartyRoomInfo }
    val memberName = session.displayName ?: "夭光用户"
    when (currentScreen.value) {
        AppScreen.PartyRoomList -> {
            LaunchedEffect(session.isLoggedIn) { party.refreshRooms() }
            PartyRoomListScreen(
                party,
                loggedIn = session.isLoggedIn,
                onBack = { currentScreen.value = AppScreen.Main },
                onSignIn = signIn,
                onCreate = { currentScreen.value = AppScreen.PartyCreateRoom },
                onRoom = { room ->
                    party.joinStatus.value = ""
                    party.selectedRoom.value = room
                    when {
                        room.isPrivate && !room.isMine -> currentScreen.value = AppScreen.PartyPassword
                        else -> party.join(room, null, memberName, openInfo)
                    }
                },
            )
        }
        AppScreen.PartyCreateRoom -> {
            LaunchedEffect(session.isLoggedIn) { party.refreshQuota() }
            PartyCreateRoomScreen(
                onBack = { currentScreen.value = AppScreen.PartyRoomList },
                status = party.createStatus.value,
                quota = party.quota.value,
                quotaLoading = party.quotaLoading.value,
                quotaError = party.quotaError.value,
                onRetryQuota = party::refreshQuota,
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
        AppScreen.PartyPassword -> PartyPasswordScreen(
            room = party.selectedRoom.value,
            statusText = party.joinStatus.value,
            onBack = { currentScreen.value = AppScreen.PartyRoomList },
            onSubmit = { password -> party.selectedRoom.value?.let { party.join(it, password, memberName, openInfo) } },
            busy = party.busy.value,
        )
        else -> {
            val view by party.realtime.view.collectAsState()
            val room = party.selectedRoom.value
            val owner = room != null && room.hostUserId == session.userId
            PartyRoomInfoScreen(
                room = room,
                isOwner = owner,
                statusText = if (view.connected) view.output else view.connection,
                realtime = party.realtime,
                members = party.members.value,
                memberStatus = party.detailStatus.value,
                actionStatus = party.actionStatus.value,
                localDeviceName = null,
                actionBusy = party.busy.value,
                layoutPreview = false,
                onBack = { party.leave(owner) { currentScreen.value = AppScreen.PartyRoomList } },
                onRetryMembers = party::refreshDetail,
                onSettings = {},
                onSafetyClick = {},
                onDeviceClick = {},
                onPartyControlClick = {},
            )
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
            if (loggedIn) PartyGradientButton("创建房间", onClick = onCreate)
            else PartyGradientButton("登录后进入派对", onClick = onSignIn)
        }
        if (party.roomsStatus.value.isNotBlank()) item { Text(party.roomsStatus.value, color = muted, fontSize = 13.sp) }
        items(visible, key = { it.id }) { room ->
            GlassCard(Modifier.clickable(enabled = !party.busy.value) { onRoom(room) }) {
                PartyRoomInfoGlassContent(room, room.isMine, accent)(this)
            }
        }
        if (party.joinStatus.value.isNotBlank()) {
            item { Row { Text(party.joinStatus.value, color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold) } }
        }
    }
}
