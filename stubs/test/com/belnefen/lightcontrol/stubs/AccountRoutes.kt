/*
 * Stand-in for the account part of the business API (can't be had here): phone-code and password
 * sign-in, sessions, profile, addresses, cloud devices, points and daily check-in, membership,
 * notifications, saved content, help FAQs and feedback. All state is kept in memory per Backend
 * and every answer is built from what earlier requests sent. The creative-feature passcode and the
 * advanced-protocol passcode are access checks: this stand-in always refuses them. Orders are
 * never paid.
 */
package com.belnefen.lightcontrol.stubs

import com.belnefen.lightcontrol.stubs.Backend.Companion.error
import com.belnefen.lightcontrol.stubs.Backend.Companion.ok
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.WeakHashMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class Accounts {
    class User(val id: String, var phone: String) {
        var username = "夭光用户${phone.takeLast(4)}"
        var password: String? = null
        var profile = JSONObject()
        var points = 0
        var growth = 0
        var streak = 0
        var lastCheckIn = ""
        val history = JSONArray()
        val ledger = JSONArray()
        val addresses = mutableListOf<JSONObject>()
        val devices = linkedMapOf<String, JSONObject>()
        val notifications = mutableListOf<JSONObject>()
        val saved = mutableListOf<JSONObject>()
        val feedback = mutableListOf<JSONObject>()
        val orders = mutableListOf<JSONObject>()
    }

    class Session(val userId: String, val issuedAt: Long)

    val users = linkedMapOf<String, User>()
    /** The last code sent to each phone, with the time it was sent. */
    val codes = mutableMapOf<String, Pair<String, Long>>()
    val sessions = mutableMapOf<String, Session>()
    var sessionLifetimeMillis = 7 * 24 * 3600_000L
    var codeLifetimeMillis = 5 * 60_000L
    private var serial = 0

    fun nextId(prefix: String) = "$prefix${++serial}"

    fun userByPhone(phone: String) = users.values.firstOrNull { it.phone == phone }

    fun open(phone: String): User = userByPhone(phone) ?: User(nextId("u"), phone).also { user ->
        users[user.id] = user
        user.notifications += JSONObject().put("id", nextId("n")).put("title", "欢迎加入")
            .put("body", "账号 ${mask(phone)} 已创建").put("createdAt", Instant.now().toString()).put("unread", true)
    }

    fun issue(user: User): String =
        UUID.randomUUID().toString().also { sessions[it] = Session(user.id, System.currentTimeMillis()) }

    fun mask(phone: String) = if (phone.length >= 7) phone.take(3) + "****" + phone.takeLast(4) else phone
}

private val accountsOf = WeakHashMap<Backend, Accounts>()

/** The in-memory account state behind this backend's account routes. */
val Backend.accounts: Accounts get() = synchronized(accountsOf) { accountsOf.getOrPut(this) { Accounts() } }

private const val B = "/2/api/v1"
private val CHECK_IN_LEVELS = listOf(0 to "初光成长", 80 to "微光成长", 180 to "星点成长", 360 to "星河成长", 600 to "耀光成长", 900 to "极光成长")

/** A path segment as the app sent it, percent-decoded. */
private fun Backend.Call.id(index: Int = 0): String = URLDecoder.decode(groups[index], "UTF-8")

fun Backend.accountRoutes() {
    // The app's PATCH requests need the phone's HTTP stack on the host.
    HostHttp.install()
    val a = accounts

    fun userJson(u: Accounts.User) = JSONObject().put("id", u.id).put("username", u.username)
        .put("nickname", u.username).put("phoneMasked", a.mask(u.phone)).put("hasPassword", u.password != null)

    fun signedIn(u: Accounts.User) = ok(JSONObject().put("user", userJson(u)).put("session", JSONObject().put("token", a.issue(u))))

    /** Answers for the account that the bearer token names, or with the session error. */
    fun authed(call: Backend.Call, answer: (Accounts.User) -> MockResponse): MockResponse {
        val session = call.token?.let { a.sessions[it] } ?: return error(401, "invalid_session", "登录已失效，请重新登录")
        if (System.currentTimeMillis() - session.issuedAt >= a.sessionLifetimeMillis) {
            a.sessions.remove(call.token)
            return error(401, "session_expired", "登录已过期，请重新登录")
        }
        val user = a.users[session.userId] ?: return error(401, "account_deleted", "账号已注销")
        return answer(user)
    }

    fun codeMatches(phone: String, code: String): Boolean {
        val (sent, at) = a.codes[phone] ?: return false
        if (sent != code || System.currentTimeMillis() - at >= a.codeLifetimeMillis) return false
        a.codes.remove(phone)
        return true
    }

    fun level(u: Accounts.User) = CHECK_IN_LEVELS.indexOfLast { u.growth >= it.first }.coerceAtLeast(0)

    fun member(u: Accounts.User) = JSONObject().put("level", "LV.${level(u) + 1}").put("title", CHECK_IN_LEVELS[level(u)].second)
        .put("points", u.points).put("checkInStreak", u.streak).put("growthValue", u.growth)
        .put("lastCheckInDate", u.lastCheckIn)
        .put("nextLevel", CHECK_IN_LEVELS.getOrNull(level(u) + 1)?.let { "LV.${level(u) + 2} ${it.second}" } ?: "")

    fun points(u: Accounts.User) = JSONObject().put("totalPoints", u.points).put("checkInStreak", u.streak)
        .put("growthValue", u.growth).put("lastCheckInDate", u.lastCheckIn)
        .put("checkInHistory", u.history).put("ledger", u.ledger)

    fun award(u: Accounts.User, type: String, title: String, amount: Int, source: String): JSONObject {
        u.points += amount
        u.growth += amount
        val now = Instant.now()
        return JSONObject().put("id", a.nextId("l")).put("type", type).put("title", title).put("amount", amount)
            .put("growth", amount).put("dateKey", now.atOffset(ZoneOffset.UTC).toLocalDate().toString())
            .put("createdAt", now.toString()).put("balanceAfter", u.points).put("growthAfter", u.growth)
            .put("source", source).also { u.ledger.put(it) }
    }

    fun profile(u: Accounts.User) = JSONObject(u.profile.toString()).put("id", u.id).put("username", u.username)
        .put("nickname", u.username).put("phoneMasked", a.mask(u.phone))

    fun items(list: Collection<JSONObject>) = ok(JSONObject().put("items", JSONArray(list)))

    // Sign-in.
    route("POST", "$B/auth/send-code") { call ->
        val phone = call.json.optString("phone")
        if (!phone.matches(Regex("1[3-9]\\d{9}"))) return@route error(400, "invalid_phone", "手机号格式不正确")
        a.codes[phone] = "%06d".format((0..999_999).random()) to System.currentTimeMillis()
        ok(JSONObject().put("phoneMasked", a.mask(phone)).put("expiresInSeconds", a.codeLifetimeMillis / 1000))
    }
    route("POST", "$B/auth/login") { call ->
        val phone = call.json.optString("phone")
        if (!codeMatches(phone, call.json.optString("code"))) return@route error(400, "invalid_code", "验证码错误或已过期")
        signedIn(a.open(phone))
    }
    route("POST", "$B/auth/password/login") { call ->
        val user = a.userByPhone(call.json.optString("phone"))
        if (user?.password == null || user.password != call.json.optString("password")) {
            return@route error(401, "invalid_credentials", "手机号或密码错误")
        }
        signedIn(user)
    }
    route("POST", "$B/auth/password/reset") { call ->
        val phone = call.json.optString("phone")
        val newPassword = call.json.optString("newPassword").trim()
        if (newPassword.length < 8) return@route error(400, "invalid_password", "新密码至少 8 位")
        if (!codeMatches(phone, call.json.optString("code"))) return@route error(400, "invalid_code", "验证码错误或已过期")
        val user = a.open(phone)
        user.password = newPassword
        // A reset ends every other session of the account.
        a.sessions.entries.removeAll { it.value.userId == user.id }
        signedIn(user)
    }
    route("POST", "$B/auth/password/(set|change)") { call ->
        authed(call) { user ->
            val newPassword = call.json.optString("newPassword").trim()
            when {
                newPassword.length < 8 -> error(400, "invalid_password", "新密码至少 8 位")
                call.groups[0] == "set" && user.password != null -> error(409, "password_exists", "已设置密码，请修改密码")
                call.groups[0] == "change" && user.password != call.json.optString("oldPassword") ->
                    error(400, "wrong_old_password", "原密码不正确")
                else -> {
                    user.password = newPassword
                    ok(JSONObject().put("user", userJson(user)))
                }
            }
        }
    }
    route("GET", "$B/auth/me") { call ->
        if (call.token == null) return@route ok(JSONObject().put("loggedIn", false).put("isGuest", true))
        authed(call) { user -> ok(JSONObject().put("loggedIn", true).put("isGuest", false).put("user", userJson(user))) }
    }
    route("POST", "$B/auth/logout") { call ->
        authed(call) { _ ->
            a.sessions.remove(call.token)
            ok(JSONObject().put("loggedOut", true))
        }
    }
    route("DELETE", "$B/auth/account") { call ->
        authed(call) { user ->
            a.users.remove(user.id)
            a.sessions.entries.removeAll { it.value.userId == user.id }
            ok(JSONObject().put("deleted", true))
        }
    }

    // Profile, membership, points.
    route("GET", "$B/me/summary") { call ->
        authed(call) { u ->
            ok(member(u).put("devices", u.devices.size).put("addresses", u.addresses.size).put("orders", u.orders.size)
                .put("savedContent", u.saved.size).put("unreadNotifications", u.notifications.count { it.optBoolean("unread") }))
        }
    }
    route("GET", "$B/me/profile") { call -> authed(call) { u -> ok(profile(u)) } }
    route("PATCH", "$B/me/profile") { call ->
        authed(call) { u ->
            val body = call.json
            val name = body.optString("username").ifBlank { body.optString("nickname") }.trim()
            if (name.isEmpty()) return@authed error(400, "invalid_nickname", "昵称不能为空")
            u.username = name
            listOf("signature", "avatar", "nameplateColor", "customNameplateColorHex").forEach { key ->
                if (body.has(key)) u.profile.put(key, body.optString(key))
            }
            ok(profile(u))
        }
    }
    route("GET", "$B/me/member") { call -> authed(call) { u -> ok(member(u)) } }
    route("GET", "$B/me/points") { call -> authed(call) { u -> ok(points(u)) } }
    route("POST", "$B/me/check-in") { call ->
        authed(call) { u ->
            val today = LocalDate.now(ZoneOffset.UTC)
            val duplicate = u.lastCheckIn == today.toString()
            var reward = 0
            if (!duplicate) {
                u.streak = if (u.lastCheckIn == today.minusDays(1).toString()) u.streak + 1 else 1
                reward = when {
                    u.streak <= 4 -> u.streak
                    u.streak <= 13 -> 5
                    else -> 7
                }
                u.lastCheckIn = today.toString()
                val entry = award(u, "checkIn", "每日签到", reward, "checkIn")
                u.history.put(JSONObject().put("id", a.nextId("c")).put("dateKey", today.toString())
                    .put("createdAt", entry.getString("createdAt")).put("reward", reward).put("streak", u.streak))
            }
            ok(JSONObject().put("checkedIn", !duplicate).put("duplicate", duplicate).put("reward", reward)
                .put("member", member(u)).put("points", points(u)))
        }
    }

    // Cloud devices.
    fun deviceGrowth(u: Accounts.User, device: JSONObject, events: List<JSONObject>) =
        JSONObject(device.toString()).put("member", member(u)).put("points", points(u)).put("growthEvents", JSONArray(events))

    fun bind(u: Accounts.User, id: String, body: JSONObject): JSONObject {
        val device = u.devices.getOrPut(id) { JSONObject().put("id", id).put("battery", 0).put("usageSeconds", 0).put("readyDays", JSONArray()) }
        val name = body.optString("displayName").ifBlank { body.optString("name") }
        device.put("name", name).put("deviceName", name).put("model", body.optString("model"))
            .put("serialNumber", body.optString("serialNumber")).put("rssi", body.optInt("rssi"))
            .put("connected", true).put("bound", true).put("lastConnectedAt", Instant.now().toString())
        if (body.has("battery")) device.put("battery", body.optInt("battery"))
        return device
    }
    route("GET", "$B/devices") { call -> authed(call) { u -> items(u.devices.values) } }
    route("POST", "$B/devices/([^/]+)/connect") { call ->
        authed(call) { u ->
            val device = bind(u, call.id(), call.json)
            val today = LocalDate.now(ZoneOffset.UTC).toString()
            val days = device.getJSONArray("readyDays")
            // One connect reward a device and day.
            val events = if ((0 until days.length()).any { days.getString(it) == today }) emptyList() else {
                days.put(today)
                listOf(award(u, "deviceReady", "连接设备", 2, "device"))
            }
            ok(deviceGrowth(u, device, events))
        }
    }
    route("POST", "$B/devices/([^/]+)/usage") { call ->
        authed(call) { u ->
            val device = bind(u, call.id(), call.json)
            val block = 600
            val before = device.getInt("usageSeconds")
            val total = before + call.json.optInt("controlledSeconds").coerceAtLeast(0)
            device.put("usageSeconds", total)
            val events = (before / block until total / block).map { award(u, "deviceUsage", "控灯时长", 1, "device") }
            ok(deviceGrowth(u, device, events).put("usage", JSONObject().put("totalControlledSeconds", total)
                .put("awardedBlocks", total / block).put("blockSeconds", block)
                .put("nextAwardInSeconds", block - total % block).put("updatedAt", Instant.now().toString())))
        }
    }
    route("PATCH", "$B/devices/([^/]+)") { call ->
        authed(call) { u ->
            val id = call.id()
            val body = call.json
            val structure = body.optJSONObject("lightStructure") ?: return@authed error(400, "invalid_structure", "缺少灯组结构")
            val device = u.devices.getOrPut(id) { JSONObject().put("id", id).put("battery", 0).put("usageSeconds", 0).put("readyDays", JSONArray()) }
            device.put("serialNumber", body.optString("serialNumber")).put("deviceName", body.optString("deviceName"))
                .put("lightStructure", JSONObject(structure.toString()).put("source", "userManual").put("updatedAt", Instant.now().toString()))
            if (device.optString("name").isBlank()) device.put("name", body.optString("deviceName"))
            ok(device)
        }
    }
    route("DELETE", "$B/devices/([^/]+)") { call ->
        authed(call) { u ->
            val device = u.devices.remove(call.id()) ?: return@authed error(404, "device_not_found", "设备不存在")
            ok(device.put("bound", false).put("connected", false))
        }
    }

    // Notifications.
    route("GET", "$B/notifications") { call -> authed(call) { u -> items(u.notifications.reversed()) } }
    route("PATCH", "$B/notifications/([^/]+)/read") { call ->
        authed(call) { u ->
            val item = u.notifications.firstOrNull { it.optString("id") == call.id() }
                ?: return@authed error(404, "notification_not_found", "消息不存在")
            ok(item.put("unread", false))
        }
    }

    // Addresses and orders.
    val addressFields = listOf("receiver", "phone", "region", "detail")
    route("GET", "$B/addresses") { call -> authed(call) { u -> items(u.addresses) } }
    route("POST", "$B/addresses") { call ->
        authed(call) { u ->
            val body = call.json
            if (addressFields.any { body.optString(it).isBlank() }) return@authed error(400, "address_missing_field", "请完整填写收货地址")
            val address = JSONObject().put("id", a.nextId("a")).put("isDefault", u.addresses.isEmpty())
            addressFields.forEach { address.put(it, body.optString(it).trim()) }
            u.addresses += address
            ok(address)
        }
    }
    route("PATCH", "$B/addresses/([^/]+)") { call ->
        authed(call) { u ->
            val address = u.addresses.firstOrNull { it.optString("id") == call.id() }
                ?: return@authed error(404, "address_not_found", "地址不存在")
            val body = call.json
            addressFields.filter { body.has(it) }.forEach { address.put(it, body.optString(it)) }
            if (body.optBoolean("isDefault")) u.addresses.forEach { it.put("isDefault", it === address) }
            ok(address)
        }
    }
    route("DELETE", "$B/addresses/([^/]+)") { call ->
        authed(call) { u ->
            val address = u.addresses.firstOrNull { it.optString("id") == call.id() }
                ?: return@authed error(404, "address_not_found", "地址不存在")
            u.addresses -= address
            if (address.optBoolean("isDefault")) u.addresses.firstOrNull()?.put("isDefault", true)
            ok(address)
        }
    }
    // Orders are never paid here.
    route("GET", "$B/orders") { call -> authed(call) { u -> items(u.orders.map { it.put("status", "unpaid").put("paid", false) }) } }

    // Saved content.
    route("GET", "$B/saved-content") { call -> authed(call) { u -> items(u.saved) } }
    route("POST", "$B/saved-content") { call ->
        authed(call) { u ->
            val item = call.json
            if (item.optString("id").isBlank()) item.put("id", a.nextId("s"))
            u.saved.removeAll { it.optString("id") == item.optString("id") }
            u.saved += item.put("createdAt", Instant.now().toString())
            ok(item)
        }
    }
    route("DELETE", "$B/saved-content") { call ->
        authed(call) { u ->
            val id = call.json.optString("id")
            val removed = u.saved.filter { it.optString("id") == id }
            u.saved.removeAll(removed)
            ok(JSONObject().put("id", id).put("deleted", removed.size))
        }
    }
    route("DELETE", "$B/saved-content/light-effects") { call ->
        authed(call) { u ->
            val removed = u.saved.filter { it.optString("type") == "lightEffect" }
            u.saved.removeAll(removed)
            ok(JSONObject().put("deleted", removed.size))
        }
    }

    // Help and feedback.
    val faqs = listOf(
        JSONObject().put("id", "faq-connect").put("category", "连接").put("title", "搜不到灯具怎么办？")
            .put("answer", "确认蓝牙与定位权限已开启，灯具处于配对状态，并靠近手机后重新搜索。"),
        JSONObject().put("id", "faq-account").put("category", "账号").put("title", "忘记密码怎么办？")
            .put("answer", "在登录页选择「忘记密码」，通过短信验证码重置后即可登录。"),
        JSONObject().put("id", "faq-points").put("category", "积分").put("title", "如何获得积分？")
            .put("answer", "每日签到、连接设备和控灯时长都会累计积分与成长值。"),
    )
    route("GET", "$B/help/faqs") { _ -> items(faqs) }
    route("POST", "$B/feedback") { call ->
        authed(call) { u ->
            val body = call.json
            val type = body.optString("problemType").ifBlank { body.optString("type") }
            val text = body.optString("problemDescription").ifBlank { body.optString("description") }
            if (type.isBlank() || text.isBlank()) return@authed error(400, "feedback_missing_field", "请选择问题类型并填写描述")
            val attachment = body.optString("screenshotDataURL")
            if (attachment.isNotEmpty() && !attachment.startsWith("data:")) return@authed error(400, "invalid_attachment", "截图格式无效")
            val item = JSONObject().put("id", a.nextId("f")).put("userId", u.id).put("problemType", type)
                .put("problemDescription", text).put("contact", body.optString("contact"))
                .put("attachmentName", body.optString("screenshotAttachmentName")).put("hasAttachment", attachment.isNotEmpty())
                .put("createdAt", Instant.now().toString()).put("status", "received")
            u.feedback += item
            ok(item)
        }
    }

    // Access checks that stay in force: this stand-in grants no creative feature and no passcode.
    route("GET", "$B/feature-access") { call ->
        authed(call) { u ->
            val feature = JSONObject().put("enabled", true).put("allowed", false).put("accountGranted", false)
                .put("passwordGranted", false).put("passwordEnabled", true).put("reason", "未授权")
            ok(JSONObject().put("schemaVersion", 1).put("userId", u.id).put("revision", 1).put("validForSeconds", 30)
                .put("features", JSONObject().put("lightEditor", feature).put("recordPlayer", JSONObject(feature.toString()))))
        }
    }
    route("POST", "$B/feature-access/unlock") { call -> authed(call) { _ -> error(403, "passcode_rejected", "功能密码不正确") } }
    route("POST", "$B/advanced-protocols/acquire") { _ -> error(403, "passcode_rejected", "高级协议密码不正确") }
    // The protocol catalog follows the same sessions.
    protocolCatalogRoutes()
}
