/*
 * Stand-in for the party part of the backend: rooms, the creation quota, members, reports, blocks,
 * cover assets and the room's light state for followers (light-sync) over HTTP, and the party channel: a plain stand-in of the room server over
 * WebSocket that keeps each room's lighting state, answers each request by its "q" id and relays
 * what the owner sends to the members. State lives in memory; a user is known by the id the app
 * sends with its session token.
 */
package com.belnefen.lightcontrol.stubs

import java.util.Base64
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves party rooms from one PartyStore per Backend; user() binds a bearer token to the first
 * user id the body or query names, else takes the id of the token's account session. Deleting only
 * flags a room, so listing, joining and the channel skip it while restore can revive it. Joins,
 * leaves and blocks that remove a member push the member list to the room's open sockets. The
 * channel keeps one owner socket at a time, answers each request under its q id, and sends each
 * owner state change, with seq raised, to every socket, the sender too; light-sync reads that last
 * state.
 */
class PartyRoom(val id: String, var json: JSONObject) {
    val members = linkedMapOf<String, String>()
    val sockets = mutableListOf<Pair<WebSocket, Boolean>>()
    val programs = mutableMapOf<String, String>()
    var state = JSONObject()
    var deleted = false
    val host: String get() = json.getString("hostUserId")
}

class PartyStore {
    val rooms = linkedMapOf<String, PartyRoom>()
    val users = mutableMapOf<String, String>()
    val blocks = mutableListOf<JSONObject>()
    val reports = mutableListOf<JSONObject>()
    val assets = mutableMapOf<String, ByteArray>()
    val journal = mutableListOf<String>()
    var quotaLimit = 3
}

private val stores = java.util.WeakHashMap<Backend, PartyStore>()
val Backend.party: PartyStore get() = synchronized(stores) { stores.getOrPut(this) { PartyStore() } }

private const val API = "/2/api/v1"

fun Backend.partyRoutes() {
    val store = party
    fun user(call: Backend.Call): String? {
        val token = call.token ?: return null
        val body = runCatching { call.json }.getOrNull() ?: JSONObject()
        listOf("hostUserId", "memberUserId", "reporterUserId").map { body.optString(it) }
            .plus(call.query("hostUserId").orEmpty()).firstOrNull { it.isNotBlank() }
            ?.let { store.users[token] = it }
        return store.users[token] ?: accounts.sessions[token]?.userId
    }
    fun view(room: PartyRoom) = JSONObject(room.json.toString()).put("persons", room.members.size)
        .put("members", JSONArray(room.members.map { (id, name) ->
            JSONObject().put("id", id).put("name", name).put("role", if (id == room.host) "房主" else "成员")
        }))
    fun live(id: String) = store.rooms[id]?.takeIf { !it.deleted }
    fun mine(userId: String) = store.rooms.values.filter { !it.deleted && it.host == userId }
    fun refused() = Backend.error(401, "invalid_session", "登录已失效，请重新登录")

    route("GET", "$API/party/rooms") { ok(JSONArray(store.rooms.values.filter { !it.deleted }.map(::view))) }
    route("GET", "$API/party/rooms/quota") { call ->
        val owner = user(call) ?: return@route refused()
        val rooms = mine(owner)
        ok(JSONObject().put("limit", store.quotaLimit).put("createdCount", rooms.size)
            .put("remaining", store.quotaLimit - rooms.size).put("rooms", JSONArray(rooms.map(::view))))
    }
    route("POST", "$API/party/rooms") { call ->
        val owner = user(call) ?: return@route refused()
        if (mine(owner).size >= store.quotaLimit) {
            return@route Backend.error(409, "party_quota_exceeded", "今日创建房间次数已用完")
        }
        val body = call.json
        val room = PartyRoom(UUID.randomUUID().toString(), body.put("id", "").put("createdAt", now()))
        room.json.put("id", room.id)
        room.members[owner] = body.optString("hostName")
        store.rooms[room.id] = room
        ok(view(room))
    }
    route("GET", "$API/party/rooms/([^/]+)") { call ->
        live(call.groups[0])?.let { ok(view(it)) } ?: Backend.error(404, "room_not_found", "房间不存在")
    }
    route("POST", "$API/party/rooms/([^/]+)/join") { call ->
        val member = user(call) ?: return@route refused()
        val room = live(call.groups[0]) ?: return@route Backend.error(404, "room_not_found", "房间不存在")
        val body = call.json
        when {
            // The host enters its own room without the password.
            member != room.host && room.json.optBoolean("isPrivate") && body.optString("password") != room.json.optString("password") ->
                Backend.error(403, "invalid_password", "房间密码不正确")
            store.blocks.any { it.getString("userId") == room.host && it.getString("targetUserId") == member } ->
                Backend.error(403, "blocked", "你暂时无法进入这个房间")
            member !in room.members && room.members.size >= room.json.getInt("capacity") ->
                Backend.error(409, "room_full", "房间人数已满")
            else -> {
                room.members[member] = body.optString("memberName")
                members(room)
                ok(view(room))
            }
        }
    }
    route("POST", "$API/party/rooms/([^/]+)/leave") { call ->
        val member = user(call) ?: return@route refused()
        val room = live(call.groups[0]) ?: return@route Backend.error(404, "room_not_found", "房间不存在")
        if (member != room.host) room.members.remove(member)
        members(room)
        ok(view(room))
    }
    route("PATCH", "$API/party/rooms/([^/]+)/settings") { call ->
        val owner = user(call)
        val room = live(call.groups[0]) ?: return@route Backend.error(404, "room_not_found", "房间不存在")
        if (owner != room.host) return@route Backend.error(403, "not_room_owner", "只有房主可以修改房间")
        val body = call.json
        for (key in listOf("title", "isPrivate", "password", "capacity", "notice", "allowChat", "allowLightFollow", "coverAsset")) {
            if (body.has(key)) room.json.put(key, body.get(key))
        }
        // An uploaded cover is kept as an asset and passes review at once.
        body.optString("coverImageDataURL").takeIf(String::isNotBlank)?.let { url ->
            val asset = UUID.randomUUID().toString()
            store.assets[asset] = Base64.getDecoder().decode(url.substringAfter(","))
            room.json.put("coverAsset", "$API/party/assets/$asset").put("coverModerationStatus", "approved")
        }
        ok(view(room))
    }
    route("DELETE", "$API/party/rooms/([^/]+)") { call ->
        val owner = user(call)
        val room = live(call.groups[0]) ?: return@route Backend.error(404, "room_not_found", "房间不存在")
        if (owner != room.host) return@route Backend.error(403, "not_room_owner", "只有房主可以删除房间")
        room.deleted = true
        room.sockets.toList().forEach { it.first.close(4003, "room deleted") }
        ok(JSONObject().put("id", room.id).put("deleted", true))
    }
    route("POST", "$API/party/rooms/([^/]+)/restore") { call ->
        val room = store.rooms[call.groups[0]]?.takeIf { it.host == user(call) }
            ?: return@route Backend.error(404, "room_not_found", "房间不存在")
        room.deleted = false
        ok(view(room))
    }
    route("POST", "$API/party/rooms/([^/]+)/report") { call ->
        val reporter = user(call) ?: return@route refused()
        val room = store.rooms[call.groups[0]] ?: return@route Backend.error(404, "room_not_found", "房间不存在")
        val report = JSONObject().put("id", UUID.randomUUID().toString()).put("roomId", room.id)
            .put("roomTitle", room.json.optString("title")).put("status", "received").put("createdAt", now())
            .put("reporterUserId", reporter).put("reason", call.json.optString("reason"))
        store.reports += report
        ok(report)
    }
    route("GET", "$API/party/reports") { call ->
        val reporter = user(call) ?: return@route refused()
        ok(JSONArray(store.reports.filter { it.getString("reporterUserId") == reporter }))
    }
    route("GET", "$API/party/blocks") { call ->
        val owner = user(call) ?: return@route refused()
        ok(JSONArray(store.blocks.filter { it.getString("userId") == owner }))
    }
    for (method in listOf("PUT", "DELETE")) route(method, "$API/party/blocks/([^/]+)") { call ->
        val owner = user(call) ?: return@route refused()
        val target = call.groups[0]
        store.blocks.removeAll { it.getString("userId") == owner && it.getString("targetUserId") == target }
        val left = mutableListOf<String>()
        val cleared = mutableListOf<String>()
        if (method == "PUT") {
            val name = store.rooms.values.firstNotNullOfOrNull { it.members[target] }.orEmpty()
            store.blocks += JSONObject().put("userId", owner).put("targetUserId", target)
                .put("targetDisplayName", name).put("createdAt", now())
            // A blocked member leaves the blocker's rooms, and the blocker leaves the rooms the blocked user hosts.
            mine(owner).filter { it.members.remove(target) != null }.forEach { left += it.id; members(it) }
            mine(target).filter { it.members.remove(owner) != null }.forEach { cleared += it.id; members(it) }
        }
        ok(JSONObject().put("targetUserId", target).put("blocked", method == "PUT").put("leftUserRoomIds", JSONArray(left))
            .put("clearedRoomIds", JSONArray(cleared)))
    }
    route("GET", "$API/party/assets/([^/]+)") { call ->
        store.assets[call.groups[0]]?.let { MockResponse().setBody(okio.Buffer().write(it)) }
            ?: Backend.error(404, "asset_not_found", "封面不存在")
    }
    route("POST", "$API/party/host-journal") { call ->
        if (user(call) == null) return@route refused()
        store.journal += call.json.optString("lines")
        ok()
    }
    // The room's light state for followers, read from what the owner last sent on the channel.
    route("GET", "$API/party/rooms/([^/]+)/light-sync") { call ->
        val userId = user(call) ?: return@route refused()
        val room = live(call.groups[0]) ?: return@route Backend.error(404, "room_not_found", "房间不存在")
        if (userId != room.host && userId !in room.members) return@route Backend.error(403, "forbidden", "无权进入房间")
        val s = synchronized(room) { JSONObject(room.state.toString()) }
        val mode = when {
            s.length() == 0 || s.optString("status") in setOf("idle", "stopped") -> "off"
            s.optInt("e") == 1 -> "flash"
            s.optInt("e") == 2 -> "breath"
            else -> "solid"
        }
        ok(JSONObject().put("lightSync", JSONObject().put("roomId", room.id).put("mode", mode)
            .put("colorHex", "#%06X".format(s.optInt("c") and 0xFFFFFF)).put("source", "party")
            .put("updatedAt", "${s.optString("run")}:${s.optInt("seq")}"))
            .put("config", JSONObject().put("pollIntervalMs", 300)))
    }
    route("GET", "$API/party/rooms/([^/]+)/channel") { call ->
        val userId = user(call)
        val room = live(call.groups[0])
        val owner = call.query("role") == "owner"
        if (room == null || userId == null || (owner && userId != room.host) || (!owner && userId !in room.members)) {
            return@route Backend.error(403, "forbidden", "无权进入房间")
        }
        MockResponse().withWebSocketUpgrade(PartyChannel(room, owner))
    }
}

private fun ok(data: Any? = JSONObject.NULL) = Backend.ok(data)

private fun now() = System.currentTimeMillis()

/** Tells every open socket of the room who is in it. */
private fun members(room: PartyRoom) = synchronized(room) {
    val detail = JSONObject().put("t", "members").put("detail", JSONObject().put("persons", room.members.size)
        .put("members", JSONArray(room.members.map { (id, name) -> JSONObject().put("id", id).put("name", name) })))
    room.sockets.forEach { it.first.send(detail.toString()) }
}

/** One socket of the room server: welcome, requests by "q" id, and the owner's state relayed to all. */
class PartyChannel(private val room: PartyRoom, private val owner: Boolean) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(room) {
        if (owner) room.sockets.filter { it.second }.forEach {
            room.sockets.remove(it)
            it.first.close(4009, "owner taken over")
        }
        room.sockets += webSocket to owner
        if (room.state.length() == 0) room.state = state(UUID.randomUUID().toString(), 0, "manual", "idle")
        val detail = JSONObject().put("persons", room.members.size)
        webSocket.send(JSONObject().put("t", "welcome").put("v", 1).put("serverMs", now()).put("state", room.state)
            .put("detail", detail).put("history", JSONArray().put(room.state)).toString())
        Unit
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket)
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket)
    private fun closed(webSocket: WebSocket) = synchronized(room) { room.sockets.removeAll { it.first === webSocket }; Unit }

    override fun onMessage(webSocket: WebSocket, text: String) = synchronized(room) {
        val request = JSONObject(text)
        val type = request.getString("t")
        val reply = JSONObject().put("t", "ok").put("q", request.optString("q"))
        val s = room.state
        fun next(source: String, status: String) = state(s.getString("run"), s.getInt("seq") + 1, source, status)
        val changed: JSONObject? = when {
            type == "ping" -> { reply.put("serverMs", now()); null }
            type == "file" -> { reply.put("data", room.programs[request.getString("id")]); null }
            type == "ready" -> { reply.put("switchAtMs", now() + 300); null }
            type == "activate" -> null
            !owner -> { reply.put("t", "error").put("code", "not_room_owner"); null }
            type == "catalog" -> {
                val ids = request.getJSONArray("ids")
                reply.put("missing", JSONArray((0 until ids.length()).map(ids::getString).filter { it !in room.programs }))
                null
            }
            type == "put" -> { room.programs[request.getString("id")] = request.getString("data"); null }
            type == "color" -> if (s.getString("source") == "program" && s.getString("status") != "stopped" &&
                !request.optBoolean("takeover")) {
                reply.put("t", "error").put("code", "confirm_stop_program"); null
            } else {
                state(UUID.randomUUID().toString(), s.getInt("seq") + 1, "manual", "playing").put("epoch", s.getString("epoch"))
                    .put("c", request.optInt("c")).put("e", request.optInt("e")).put("p", request.optInt("p", 1000))
            }
            type == "play" -> {
                val data = room.programs[request.getString("id")]
                if (data == null) { reply.put("t", "error").put("code", "program_changed"); null } else {
                    val program = JSONObject(String(Base64.getDecoder().decode(data)))
                    state(UUID.randomUUID().toString(), s.getInt("seq") + 1, "program", "playing")
                        .put("epoch", s.getString("epoch")).put("programID", request.getString("id"))
                        .put("startAtMs", now() + 500).put("durationMs", program.getInt("durationMs"))
                }
            }
            type == "pause" -> next(s.getString("source"), "paused").copyProgram(s)
                .put("positionMs", (now() - s.getDouble("startAtMs")).coerceAtLeast(0.0))
            type == "resume" -> next(s.getString("source"), "playing").copyProgram(s)
                .put("startAtMs", now() - s.getDouble("positionMs"))
            type == "stop" -> next(s.getString("source"), "stopped")
            type == "delay" -> JSONObject(s.toString()).put("seq", s.getInt("seq") + 1).put("delayMs", request.optInt("d"))
            else -> { reply.put("t", "error").put("code", "unknown"); null }
        }
        webSocket.send(reply.toString())
        changed?.let {
            if (type != "delay") it.put("delayMs", s.getInt("delayMs"))
            room.state = it
            val message = JSONObject().put("t", "state").put("state", it).toString()
            room.sockets.forEach { socket -> socket.first.send(message) }
        }
        Unit
    }

    private fun JSONObject.copyProgram(from: JSONObject) = apply {
        for (key in listOf("programID", "startAtMs", "positionMs", "durationMs", "c", "e", "p")) put(key, from.get(key))
        put("epoch", from.getString("epoch"))
    }

    private fun state(run: String, seq: Int, source: String, status: String) = JSONObject().put("v", 1)
        .put("epoch", room.state.optString("epoch").ifBlank { UUID.randomUUID().toString() }).put("seq", seq)
        .put("run", run).put("source", source).put("status", status).put("c", 0).put("e", 0).put("p", 1000)
        .put("atMs", now()).put("delayMs", 0).put("programID", "").put("startAtMs", now()).put("positionMs", 0)
        .put("durationMs", 0)
}
