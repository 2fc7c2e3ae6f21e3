/*
 * Suspend reads of account data that publish results into Compose state holders, plus parsers for
 * the response envelopes. Every read except the help questions starts with beginAccountAction,
 * where null means no usable session, runs the request on Dispatchers.IO, and then discards the
 * result if isSameAccountSession says the account changed meanwhile. Points reads also feed the
 * GrowthStore along with a revision taken before the request, and address reads add a generation
 * number so a newer read or an owner reset wins. Request failures become text through
 * apiErrorText; malformed JSON throws, except in the profile decode, which is caught.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.AccountSessionAction
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountProfileReceipt
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.account.GrowthLevel
import com.belnefen.lightcontrol.data.account.GrowthSnapshot
import com.belnefen.lightcontrol.data.account.GrowthStore
import com.belnefen.lightcontrol.data.support.SupportRepository
import com.belnefen.lightcontrol.network.ApiError
import com.belnefen.lightcontrol.network.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The text shown for a failed account request. */
internal fun apiErrorText(error: ApiError): String = when {
    // Checked first, so a network error reads as such even if it also invalidates the session; a
    // blank message falls back to the error code.
    error.code == "network_error" -> "网络连接失败，请检查网络后重试"
    error.invalidatesSession -> "登录已失效，请重新登录"
    else -> error.message.ifBlank { error.code }
}

/** Reads a points envelope ({"ok":true,"data":{...points...}}); a malformed one throws. */
internal fun parseRemotePointsStatus(payload: String): PointsRemoteStatus {
    // JSONObject throws on text that is not JSON, and getJSONObject throws when data is missing or
    // not an object.
    val snapshot = GrowthSnapshot.read("", JSONObject(payload).getJSONObject("data"))
    val day = snapshot.checkInDay()
    return PointsRemoteStatus(
        totalPoints = snapshot.points,
        signedToday = day.checkedToday,
        consecutiveDays = snapshot.streak,
        tomorrowReward = day.tomorrowReward,
        statusText = snapshot.checkInStatusText(day),
    )
}

/**
 * Throws when data is missing or is not an object.
 */
private fun data(raw: String): JSONObject = JSONObject(raw).getJSONObject("data")

/**
 * Accepts data as the array itself or as an object holding items, e.g. {"data":[...]} or
 * {"data":{"items":[...]}}; in the second case the text is parsed twice.
 */
private fun items(raw: String): JSONArray =
    JSONObject(raw).optJSONArray("data") ?: data(raw).getJSONArray("items")

private fun parseVipMember(raw: String): VipMemberRemoteStatus {
    val member = data(raw)
    // growthValue wins, then growth, then 0, e.g. {"growth":120} gives 120.
    val growth = member.optInt("growthValue", member.optInt("growth"))
    // level, title, points and checkInStreak are required; getString and getInt throw when one is
    // missing.
    return VipMemberRemoteStatus(
        levelLabel = "${member.getString("level")} ${member.getString("title")}",
        totalPoints = member.getInt("points"),
        growthValue = growth,
        nextLevel = member.optString("nextLevel").ifBlank { null },
        syncStatus = "会员状态已更新",
        accountSync = "连续签到 ${member.getInt("checkInStreak")} 天",
        activeLevelIndex = GrowthLevel.all.indexOf(GrowthLevel.forGrowth(growth)),
        rawReceived = true,
    )
}

/** Keeps the growth store on the signed-in owner and hands it a fresh points read. */
private fun acceptPoints(growthStore: GrowthStore, action: AccountSessionAction, raw: String, revision: Long) {
    // A session without a user id uses the empty owner.
    val owner = action.session.userId.orEmpty()
    // The store is reopened for this owner before it accepts data read for them.
    if (growthStore.state.value.owner != owner) growthStore.open(owner)
    growthStore.acceptRead(owner, data(raw), revision)
}

/** Reads points and today's check-in state for the signed-in account. */
suspend fun refreshPointsStatusForCheckin(
    authRepository: DefaultAuthRepository,
    growthStore: GrowthStore,
    authSessionState: MutableState<AuthSessionSnapshot>,
    pointsRemoteStatusState: MutableState<PointsRemoteStatus>,
    checkinStatusState: MutableState<String>,
    accountRepository: AccountRepository,
    mainHandler: Handler,
    accountApiStatusState: MutableState<String>,
) {
    val action = authRepository.beginAccountAction()
    // Without a usable session or login, no request is made and the hint asks to sign in.
    if (action == null || !authSessionState.value.isLoggedIn) {
        checkinStatusState.value = "登录后可签到"
        return
    }
    // Taken before the request, so the store gets the revision as it stood when the read began.
    val revision = growthStore.readRevision(action.session.userId.orEmpty())
    checkinStatusState.value = "正在读取签到状态"
    val result = withContext(Dispatchers.IO) { accountRepository.points(action.token) }
    // A result for a session that changed meanwhile is dropped, leaving the reading text in place.
    if (!authRepository.isSameAccountSession(action)) return
    when (result) {
        is ApiResult.Success -> {
            // Parsed before the store is touched, so a malformed payload throws before the growth
            // store changes.
            val status = parseRemotePointsStatus(result.value)
            acceptPoints(growthStore, action, result.value, revision)
            pointsRemoteStatusState.value = status
            // A missing total shows as 0.
            accountApiStatusState.value = "账号 ${status.totalPoints ?: 0}"
            checkinStatusState.value = status.statusText
        }
        is ApiResult.Failure -> checkinStatusState.value = "签到状态读取失败：${apiErrorText(result.error)}"
    }
}

/** Reads the membership level of the signed-in account. */
suspend fun refreshVipMemberStatus(
    authRepository: DefaultAuthRepository,
    authSessionState: MutableState<AuthSessionSnapshot>,
    vipMemberRemoteStatusState: MutableState<VipMemberRemoteStatus>,
    vipMemberApiStatusState: MutableState<String>,
    accountRepository: AccountRepository,
    mainHandler: Handler,
) {
    // Unlike the check-in read, no reading text is set before the request.
    val action = authRepository.beginAccountAction()
    if (action == null || !authSessionState.value.isLoggedIn) {
        vipMemberApiStatusState.value = "登录后查看会员"
        return
    }
    val result = withContext(Dispatchers.IO) { accountRepository.member(action.token) }
    if (!authRepository.isSameAccountSession(action)) return
    when (result) {
        is ApiResult.Success -> parseVipMember(result.value).let {
            vipMemberRemoteStatusState.value = it
            vipMemberApiStatusState.value = it.levelLabel.orEmpty()
        }
        is ApiResult.Failure -> vipMemberApiStatusState.value = "会员读取失败：${apiErrorText(result.error)}"
    }
}

/** Reads the "mine" tab's account figures: points, profile, membership and record counts. */
internal suspend fun refreshMineRootStats(
    authRepository: DefaultAuthRepository,
    growthStore: GrowthStore,
    authSession: MutableState<AuthSessionSnapshot>,
    mineRecordsStatus: MutableState<String>,
    accountApiStatus: MutableState<String>,
    pointsRemoteStatus: MutableState<PointsRemoteStatus>,
    profileRemoteSnapshot: MutableState<ProfileRemoteSnapshot?>,
    profileRemoteStatus: MutableState<String>,
    vipMemberRemoteStatus: MutableState<VipMemberRemoteStatus>,
    vipMemberApiStatus: MutableState<String>,
    accountRepository: AccountRepository,
    mainHandler: Handler,
) {
    // Without a session this returns at once and changes no status.
    val action = authRepository.beginAccountAction() ?: return
    val revision = growthStore.readRevision(action.session.userId.orEmpty())
    mineRecordsStatus.value = "读取中"
    // The four requests run one after another in one IO block, so their times add up; the list is
    // destructured in this same order.
    val (summary, points, profile, member) = withContext(Dispatchers.IO) {
        listOf(
            accountRepository.summary(action.token),
            accountRepository.points(action.token),
            accountRepository.profile(action.token),
            accountRepository.member(action.token),
        )
    }
    if (!authRepository.isSameAccountSession(action)) return
    // Missing counts read as 0 through optInt.
    mineRecordsStatus.value = when (summary) {
        is ApiResult.Success -> data(summary.value).let {
            "设备 ${it.optInt("devices")} · 地址 ${it.optInt("addresses")} · 收藏 ${it.optInt("savedContent")}"
        }
        is ApiResult.Failure -> "读取失败：${apiErrorText(summary.error)}"
    }
    accountApiStatus.value = when (points) {
        is ApiResult.Success -> parseRemotePointsStatus(points.value).let {
            acceptPoints(growthStore, action, points.value, revision)
            pointsRemoteStatus.value = it
            "账号 ${it.totalPoints ?: 0}"
        }
        is ApiResult.Failure -> "读取失败：${apiErrorText(points.error)}"
    }
    // runCatching covers only decode; an exception in the success branch, such as getString("id")
    // missing or one from applyProfileIdentity, is not caught and propagates.
    profileRemoteStatus.value = when (profile) {
        is ApiResult.Success -> runCatching { AccountProfileReceipt.decode(profile.value) }.fold({ value ->
            val name = value.optString("username").ifBlank { value.optString("nickname") }
            profileRemoteSnapshot.value = ProfileRemoteSnapshot(
                userId = value.getString("id"),
                nickname = name,
                phoneMasked = value.optString("phoneMasked").ifBlank { null },
                signature = value.optString("signature").ifBlank { null },
                nameplateColor = value.optString("nameplateColor").ifBlank { null },
                customColorHex = value.optString("customNameplateColorHex").ifBlank { null },
                avatarDataUrl = value.optString("avatar").ifBlank { null },
                syncStatus = "已读取 /me/profile",
                rawReceived = true,
            )
            // The session's name and phone follow the profile.
            val applied = authRepository.applyProfileIdentity(action, value.getString("id"), name, value.optString("phoneMasked").ifBlank { null })
            // A failed identity update leaves the session as it was, without a status message.
            if (applied is ApiResult.Success) authSession.value = applied.value
            "已读取 /me/profile"
        }, { it.message ?: "资料回执无效" })
        is ApiResult.Failure -> "读取失败：${apiErrorText(profile.error)}"
    }
    vipMemberApiStatus.value = when (member) {
        is ApiResult.Success -> parseVipMember(member.value).let {
            vipMemberRemoteStatus.value = it
            it.levelLabel.orEmpty()
        }
        is ApiResult.Failure -> "读取失败：${apiErrorText(member.error)}"
    }
}

/** Resets every address holder when the signed-in account is not the one they were read for. */
internal fun syncAddressStateOwner(
    context: Context,
    authSession: MutableState<AuthSessionSnapshot>,
    addressStateOwner: MutableState<Pair<Boolean, String>>,
    addressRecords: MutableState<List<AddressSummary>>,
    orderRecords: MutableState<List<OrderSummary>>,
    addressRecordsStatus: MutableState<String>,
    addressSaveStatus: MutableState<String>,
    addressRequestGeneration: MutableIntState,
    addressMutationBusy: MutableState<Boolean>,
    editingAddress: MutableState<AddressSummary?>,
    savedAddressSummary: MutableState<String>,
    pendingAddressDraft: MutableState<AddressDraft?>,
) {
    // A signed-out session without an id gives (false, ""); signing in as user "u1" gives (true,
    // "u1") and resets every holder below.
    val owner = authSession.value.isLoggedIn to authSession.value.userId.orEmpty()
    if (addressStateOwner.value == owner) return
    addressStateOwner.value = owner
    // Bumping the number makes any address read still in flight drop its results.
    addressRequestGeneration.intValue += 1
    addressRecords.value = emptyList()
    orderRecords.value = emptyList()
    addressRecordsStatus.value = "未读取"
    addressSaveStatus.value = ""
    addressMutationBusy.value = false
    editingAddress.value = null
    savedAddressSummary.value = ""
    pendingAddressDraft.value = null
}

/** Reads the signed-in account's addresses and orders; a newer read or account drops this one. */
internal suspend fun refreshAddressRecords(
    authRepository: DefaultAuthRepository,
    context: Context,
    authSession: MutableState<AuthSessionSnapshot>,
    addressStateOwner: MutableState<Pair<Boolean, String>>,
    addressRecords: MutableState<List<AddressSummary>>,
    orderRecords: MutableState<List<OrderSummary>>,
    addressRecordsStatus: MutableState<String>,
    addressSaveStatus: MutableState<String>,
    addressRequestGeneration: MutableIntState,
    addressMutationBusy: MutableState<Boolean>,
    editingAddress: MutableState<AddressSummary?>,
    savedAddressSummary: MutableState<String>,
    pendingAddressDraft: MutableState<AddressDraft?>,
    accountRepository: AccountRepository,
    mainHandler: Handler,
) {
    // Without a session no request is made; records read earlier are left as they were.
    val action = authRepository.beginAccountAction() ?: run {
        addressRecordsStatus.value = "请先登录后管理收货地址"
        return
    }
    // Taken before the request and compared after: if read A takes 3 and read B takes 4, A
    // returns, 3 differs from 4, and A's results are dropped.
    val generation = ++addressRequestGeneration.intValue
    addressRecordsStatus.value = "读取中"
    // Addresses and orders are requested one after the other, on IO.
    val (addresses, orders) = withContext(Dispatchers.IO) {
        accountRepository.addresses(action.token) to accountRepository.orders(action.token)
    }
    if (generation != addressRequestGeneration.intValue || !authRepository.isSameAccountSession(action)) return
    when (addresses) {
        is ApiResult.Success -> {
            val rows = items(addresses.value)
            // id, receiver, phone, region and detail are required and getString throws without
            // them; isDefault defaults to false.
            val list = (0 until rows.length()).map { rows.getJSONObject(it) }.map {
                AddressSummary(
                    it.getString("id"), it.getString("receiver"), it.getString("phone"),
                    it.getString("region"), it.getString("detail"), it.optBoolean("isDefault"),
                )
            }
            addressRecords.value = list
            addressRecordsStatus.value = if (list.isEmpty()) "暂无收货地址" else "已读取 ${list.size} 个地址"
            // The summary uses the default address, else the first, else empty; region and detail
            // are joined with no space between.
            savedAddressSummary.value = (list.firstOrNull { it.isDefault } ?: list.firstOrNull())
                ?.let { "${it.receiver} ${it.phone} ${it.region}${it.detail}" }.orEmpty()
        }
        is ApiResult.Failure -> addressRecordsStatus.value = "地址读取失败：${apiErrorText(addresses.error)}"
    }
    // Orders are taken even when addresses failed; a failed order read keeps the previous list,
    // and missing fields read as empty.
    if (orders is ApiResult.Success) {
        val rows = items(orders.value)
        orderRecords.value = (0 until rows.length()).map { rows.getJSONObject(it) }.map {
            OrderSummary(
                it.optString("id"), it.optString("status"), it.optString("addressId"),
                it.optString("receiver"), it.optString("addressDetail"),
            )
        }
    }
}

/** Reads the help center's questions. */
internal suspend fun refreshHelpFaqs(
    supportRepository: SupportRepository,
    helpFaqItems: MutableState<List<HelpFaqItem>>,
    helpFaqStatus: MutableState<String>,
) {
    helpFaqStatus.value = "读取中"
    when (val result = withContext(Dispatchers.IO) { supportRepository.helpFaqs() }) {
        is ApiResult.Success -> {
            val rows = items(result.value)
            helpFaqItems.value = (0 until rows.length()).map { rows.getJSONObject(it) }.map {
                HelpFaqItem(it.getString("id"), it.optString("category"), it.getString("title"), it.getString("answer"))
            }
            // The count is the number of rows, which also equals the number of items built.
            helpFaqStatus.value = "共 ${rows.length()} 个问题"
        }
        is ApiResult.Failure -> helpFaqStatus.value = "帮助读取失败：${apiErrorText(result.error)}"
    }
}

/** Reads the account's cloud devices. */
internal suspend fun refreshAccountCloudDevices(
    authRepository: DefaultAuthRepository,
    authSession: MutableState<AuthSessionSnapshot>,
    accountCloudDeviceStatus: MutableState<String>,
    accountCloudDeviceCount: MutableIntState,
    accountCloudDevices: MutableState<List<AccountCloudDeviceItem>>,
    accountRepository: AccountRepository,
    mainHandler: Handler,
) {
    val action = authRepository.beginAccountAction()
    // Without a usable session or login, no request is made and the hint asks to sign in.
    if (action == null || !authSession.value.isLoggedIn) {
        accountCloudDeviceStatus.value = "登录后同步云端设备"
        return
    }
    accountCloudDeviceStatus.value = "同步中"
    val result = withContext(Dispatchers.IO) { accountRepository.devices(action.token) }
    if (!authRepository.isSameAccountSession(action)) return
    when (result) {
        is ApiResult.Success -> {
            val rows = items(result.value)
            val list = (0 until rows.length()).map { rows.getJSONObject(it) }.map {
                // Connected outranks bound; the detail joins the non-blank model and serial number
                // with " · ", and identifiers holds the serial number or nothing.
                AccountCloudDeviceItem(
                    id = it.getString("id"),
                    name = it.optString("name").ifBlank { it.optString("deviceName") },
                    status = if (it.optBoolean("connected")) "已连接" else if (it.optBoolean("bound")) "已绑定" else "未绑定",
                    detail = listOf(it.optString("model"), it.optString("serialNumber")).filter(String::isNotBlank).joinToString(" · "),
                    identifiers = listOf(it.optString("serialNumber")).filter(String::isNotBlank),
                )
            }
            accountCloudDevices.value = list
            accountCloudDeviceCount.intValue = list.size
            accountCloudDeviceStatus.value = "已读取 ${list.size} 台"
        }
        is ApiResult.Failure -> accountCloudDeviceStatus.value = "读取失败：${apiErrorText(result.error)}"
    }
}
