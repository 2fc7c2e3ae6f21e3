/*
 * Sends the party-room HTTP calls for a logged-in session and checks the replies. Each public
 * method builds a path and a JSON body, then passes them to the private request helper. That
 * helper refuses to run without a non-blank token and sends the call to the session transport by
 * HTTP verb. Most results then go through PartyReceipts.checked with a validator that makes sure
 * the returned data matches what was asked. token and userId are fixed when the object is built,
 * so forSession makes a new bound copy. listBlocks and listOwnReports throw on failure, while the
 * other calls return an ApiResult.
 */
package com.belnefen.lightcontrol.data.party

import com.belnefen.lightcontrol.network.ApiConfig
import com.belnefen.lightcontrol.network.ApiEndpoint
import com.belnefen.lightcontrol.network.ApiError
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.network.ApiTransport
import java.net.URLEncoder
import org.json.JSONObject

/**
 * 派对服务仓库。
 *
 * 请求走会话凭据路径，userId 作为 hostUserId/memberUserId 上报。
 */
class PartyRepository(
    private val apiClient: ApiTransport,
    private val token: String? = null,
    private val userId: String? = null,
) {
    /**
     * Returns a new repository that shares the same transport. userId defaults to null, not to
     * this instance's userId, so callers must pass it again or the body fields that carry it will
     * be null.
     */
    fun forSession(token: String, userId: String? = null): PartyRepository = PartyRepository(
        apiClient = apiClient,
        token = token,
        userId = userId,
    )

    /**
     * URLEncoder does form encoding, so a space becomes "+"; that is changed to "%20" for use in a
     * path, so "my room" becomes "my%20room". A "/" becomes "%2F", so an id cannot add path
     * levels.
     */
    private fun segment(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun roomPath(id: String): String =
        "/party/rooms/${segment(id)}"

    private fun request(method: String, path: String, body: JSONObject = JSONObject()): ApiResult<String> {
        // With a null or blank token the call fails here with not_logged_in, and nothing goes out
        // on the network.
        val bearer = token?.takeIf { it.isNotBlank() }
            ?: return ApiResult.Failure(null, ApiError("not_logged_in", "请先登录"))
        val endpoint = ApiConfig.business(path)
        // GET never sends the body, and any verb not listed falls back to POST.
        return when (method) {
            "GET" -> apiClient.getForSession(endpoint, bearer)
            "POST" -> apiClient.postForSession(endpoint, body.toString(), bearer)
            "PATCH" -> apiClient.patchForSession(endpoint, body.toString(), bearer)
            "DELETE" -> apiClient.deleteBodyForSession(endpoint, body.toString(), bearer)
            "PUT" -> apiClient.putForSession(endpoint, body.toString(), bearer)
            else -> apiClient.postForSession(endpoint, body.toString(), bearer)
        }
    }

    fun rooms(): ApiResult<String> =
        PartyReceipts.checked(request("GET", "/party/rooms"), PartyReceipts::rooms)

    /**
     * If userId is null, the query is sent as "hostUserId=" with an empty value.
     */
    fun roomQuota(): ApiResult<String> =
        PartyReceipts.checked(
            request(
                "GET",
                "/party/rooms/quota?hostUserId=${segment(userId.orEmpty())}",
            ),
        ) { PartyReceipts.quota(it) }

    fun room(roomId: String): ApiResult<String> =
        PartyReceipts.checked(request("GET", roomPath(roomId))) { PartyReceipts.room(it, roomId) }

    fun updateRoomSettings(
        roomId: String,
        title: String,
        isPrivate: Boolean,
        password: String?,
        capacity: Int,
        notice: String,
        allowLightFollow: Boolean,
        coverAsset: String? = null,
        coverImageDataURL: String? = null,
    ): ApiResult<String> {
        // allowChat is always false and ownerOnlyControl is always true, whatever the caller
        // wants. Capacity is clamped to 1..100, so 0 is sent as 1 and 250 as 100. A null password
        // is sent as an empty string.
        val body = JSONObject()
            .put("title", title)
            .put("isPrivate", isPrivate)
            .put("password", password.orEmpty())
            .put("capacity", capacity.coerceIn(1, 100))
            .put("notice", notice)
            .put("allowChat", false)
            .put("allowLightFollow", allowLightFollow)
            .put("ownerOnlyControl", true)
            .put("hostUserId", userId)
        val uploading = !coverImageDataURL.isNullOrBlank()

        // A non-blank data URL wins over coverAsset. If neither is given, no cover field is sent.
        if (uploading) {
            body.put("coverImageDataURL", coverImageDataURL)
        } else if (coverAsset != null) {
            body.put("coverAsset", coverAsset)
        }

        val result = PartyReceipts.checked(request("PATCH", "${roomPath(roomId)}/settings", body)) {
            PartyReceipts.room(it, roomId, userId)
        }
        // Only a newly uploaded cover needs its review state confirmed.
        if (!uploading || result !is ApiResult.Success) return result

        // The checked success value is read a second time to get the room data object that holds
        // the cover review fields.
        val data = JSONObject(result.value).getJSONObject("data")
        val coverStatus = PartyCoverStatus.parse(data)
        // PENDING and APPROVED keep the success result. REJECTED becomes a failure that carries
        // the server's message. Any other state fails with a note that the settings may still have
        // been saved.
        return when (coverStatus.state) {
            PartyCoverReviewState.PENDING,
            PartyCoverReviewState.APPROVED,
            -> result
            PartyCoverReviewState.REJECTED -> ApiResult.Failure(
                null,
                ApiError("party_cover_rejected", coverStatus.message),
            )
            else -> ApiResult.Failure(
                null,
                ApiError(
                    "party_cover_unconfirmed",
                    "房间设置可能已保存，但服务器未确认新封面审核状态，请刷新确认。",
                ),
            )
        }
    }

    fun deleteRoom(roomId: String): ApiResult<String> =
        PartyReceipts.checked(
            request(
                "DELETE",
                roomPath(roomId),
                JSONObject().put("hostUserId", userId),
            ),
        ) { data ->
            val deleted = data as JSONObject
            // opt returns the raw JSON value, so the check only passes for a boolean true, not for
            // a string "true". The echoed id must also equal roomId.
            require(deleted.optString("id") == roomId && deleted.opt("deleted") == true)
        }

    fun restoreRoom(roomId: String): ApiResult<String> =
        PartyReceipts.checked(
            request("POST", "${roomPath(roomId)}/restore", JSONObject().put("hostUserId", userId)),
        ) { PartyReceipts.room(it, roomId, userId) }

    fun createRoom(
        title: String,
        subtitle: String,
        isPrivate: Boolean,
        password: String?,
        capacity: Int,
        notice: String,
        allowChat: Boolean,
        allowLightFollow: Boolean,
        hostName: String,
    ): ApiResult<String> {
        val body = JSONObject()
            .put("title", title)
            .put("subtitle", subtitle)
            .put("isPrivate", isPrivate)
            .put("capacity", capacity.coerceIn(1, 100))
            .put("notice", notice)
            .put("allowChat", false)
            .put("allowLightFollow", allowLightFollow)
            .put("hostName", hostName)
            .put("hostUserId", userId)
        // A password is only sent for private rooms; for a public room the password argument is
        // ignored.
        if (isPrivate) body.put("password", password.orEmpty())
        // No roomId is passed, since the id is not known until the server creates the room.
        return PartyReceipts.checked(request("POST", "/party/rooms", body)) { PartyReceipts.room(it, hostUserId = userId) }
    }

    fun join(
        roomId: String,
        memberName: String,
        password: String?,
    ): ApiResult<String> {
        val body = JSONObject()
            .put("memberName", memberName)
            .put("memberUserId", userId)
        // A null or blank password is left out of the body instead of being sent empty.
        if (password.isNullOrBlank().not()) body.put("password", password)
        return PartyReceipts.checked(request("POST", "${roomPath(roomId)}/join", body)) {
            PartyReceipts.room(it, roomId)
        }
    }

    fun leave(roomId: String): ApiResult<String> =
        PartyReceipts.checked(
            request("POST", "${roomPath(roomId)}/leave", JSONObject().put("memberUserId", userId)),
        ) { PartyReceipts.room(it, roomId) }

    fun report(
        roomId: String,
        reason: String = "用户举报",
        detail: String = "用户在 App 房间信息页触发举报入口。",
    ): ApiResult<String> =
        PartyReceipts.checked(
            request(
                "POST",
                "${roomPath(roomId)}/report",
                JSONObject()
                    .put("reporterUserId", userId)
                    .put("reason", reason)
                    .put("detail", detail),
            ),
        ) { data ->
            val report = data as JSONObject
            // Reads the report id through PartyReceipts.text. The reply must also echo roomId and
            // have the status "received".
            PartyReceipts.text(report, "id")
            require(report.optString("roomId") == roomId &&
                report.optString("status") == "received")
        }

    fun blocks(): ApiResult<String> =
        PartyReceipts.checked(request("GET", "/party/blocks")) { PartyReceipts.blocks(it, userId.orEmpty()) }

    fun reports(): ApiResult<String> =
        PartyReceipts.checked(request("GET", "/party/reports")) { PartyReceipts.reports(it) }

    /** The user's block list; a refused request throws with the server's message. */
    fun listBlocks(owner: String): List<PartyBlockedUser> =
        PartyReceipts.blocks(JSONObject(success(blocks())).get("data"), owner)

    /** The user's own reports; a refused request throws with the server's message. */
    fun listOwnReports(): List<PartyOwnReport> = PartyReceipts.reports(JSONObject(success(reports())).get("data"))

    /**
     * Unwraps a success value. A failure becomes an IllegalStateException that carries the error's
     * message, which is how listBlocks and listOwnReports report it.
     */
    private fun success(result: ApiResult<String>): String = when (result) {
        is ApiResult.Success -> result.value
        is ApiResult.Failure -> throw IllegalStateException(result.error.message)
    }

    fun setBlocked(target: String, blocked: Boolean): ApiResult<String> {
        // The user's own id is refused. So is any target with a character other than a letter,
        // digit, "_" or "-", such as "a b" or "x/y". This check runs before any request is sent.
        if (target == userId || !target.matches(Regex("[\\p{L}\\p{N}_-]+"))) {
            return ApiResult.Failure(
                null,
                ApiError("invalid_target", "暂时无法操作这个用户，请刷新成员信息。"),
            )
        }
        // PUT adds the block and DELETE removes it. Both send an empty JSON body.
        val method = if (blocked) "PUT" else "DELETE"
        return PartyReceipts.checked(request(method, "/party/blocks/${segment(target)}")) {
            PartyReceipts.blockedResult(it, target, blocked)
        }
    }

    fun block(target: String): ApiResult<String> = setBlocked(target, true)

    fun unblock(target: String): ApiResult<String> = setBlocked(target, false)

    /**
     * Returns the raw reply without a receipt check; lightSyncSnapshot parses it itself.
     */
    fun lightSync(roomId: String): ApiResult<String> =
        request("GET", "${roomPath(roomId)}/light-sync")

    /**
     * The validator wraps the returned data in an {"ok":true,"data":...} envelope. This matches
     * the full-reply string that parseSnapshot takes, so a POST reply is checked the same way as a
     * GET snapshot.
     */
    fun syncLight(
        roomId: String,
        mode: String,
        colorHex: String,
        scope: String = "all",
        ownerOnlyControl: Boolean = true,
    ): ApiResult<String> =
        PartyReceipts.checked(
            request(
                "POST",
                "${roomPath(roomId)}/light-sync",
                JSONObject()
                    .put("mode", mode)
                    .put("colorHex", colorHex)
                    .put("scope", scope)
                    .put("ownerOnlyControl", ownerOnlyControl),
            ),
        ) { data ->
            PartyLightSyncParser.parseSnapshot(
                JSONObject().put("ok", true).put("data", data).toString(),
                roomId,
            )
        }

    fun lightSyncSnapshot(roomId: String): ApiResult<Pair<PartyLightSyncState, PartyLightSyncConfig>> =
        when (val payload = lightSync(roomId)) {
            is ApiResult.Success -> try {
                // Any Throwable from parsing becomes a parse_error failure, so a bad snapshot
                // never throws out of this method.
                ApiResult.Success(PartyLightSyncParser.parseSnapshot(payload.value, roomId))
            } catch (exc: Throwable) {
                ApiResult.Failure(
                    null,
                    ApiError("parse_error", "灯光状态暂时无法读取"),
                )
            }
            is ApiResult.Failure -> {
                // The failure is passed on as it is; only its type parameter is recast.
                @Suppress("UNCHECKED_CAST")
                payload as ApiResult<Pair<PartyLightSyncState, PartyLightSyncConfig>>
            }
        }

    /**
     * Only builds the stream endpoint. No request is made and no token is checked here.
     */
    fun lightSyncStreamEndpoint(roomId: String): ApiEndpoint =
        ApiConfig.business("${roomPath(roomId)}/light-sync/stream")
}
