/*
 * Checks room-service JSON replies before the app uses them. checked requires "ok": true, passes
 * "data" to a validator such as room or rooms, and turns any thrown error into an invalid_response
 * Failure. The validators share the text and integer helpers and stop at the first broken rule.
 * Some of them also build domain objects from the rows they check.
 */
package com.belnefen.lightcontrol.data.party

import com.belnefen.lightcontrol.network.ApiError
import com.belnefen.lightcontrol.network.ApiResult
import org.json.JSONArray
import org.json.JSONObject

object PartyReceipts {

    // Passes the result through only if the body has "ok": true and its "data" passes validation.
    fun checked(result: ApiResult<String>, validate: (Any) -> Unit): ApiResult<String> = when (result) {
        is ApiResult.Failure -> result
        is ApiResult.Success -> runCatching {
            val json = JSONObject(result.value)
            // Only a JSON boolean true passes, so a string "true" or a missing key fails.
            require(json.opt("ok") == true)
            validate(json.get("data"))
            result
        }.getOrNull() ?: ApiResult.Failure(
            null,
            ApiError("invalid_response", "未能确认房间返回的结果，请刷新后再试。")
        )
    }

    /**
     * The value must be an actual non-blank string, so a number or JSONObject.NULL fails the cast.
     */
    fun text(o: JSONObject, k: String): String = (o.get(k) as String).also { require(it.isNotBlank()) }

    fun integer(o: JSONObject, k: String): Int {
        val value = o.get(k)
        require(value is Number || value is String)
        // Both 5 and "5" give 5, but a string that is not a whole number, such as "2.5", throws.
        return value.toString().toInt()
    }

    fun room(data: Any, expectedId: String? = null, hostUserId: String? = null) {
        val o = data as JSONObject
        val id = text(o, "id")
        require(expectedId == null || id == expectedId)
        text(o, "title")
        require(o.opt("isPrivate") is Boolean)
        require(integer(o, "persons") >= 0 && integer(o, "capacity") in 1..100)
        // The name may come from either hostName or host, and hostName wins when present.
        require(o.optString("hostName", o.optString("host", "")).isNotBlank())
        // The host id is compared only when one is expected, reading hostUserId first and then
        // hostUserID.
        require(hostUserId == null || o.optString("hostUserId", o.optString("hostUserID")) == hostUserId)
    }

    fun rooms(data: Any) {
        val rows = data as JSONArray
        val seen = LinkedHashSet<String>()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            room(row)
            require(seen.add(text(row, "id")))
        }
    }

    fun quota(data: Any): PartyQuota {
        val o = data as JSONObject
        val quota = PartyQuota(integer(o, "limit"), integer(o, "createdCount"), integer(o, "remaining"))
        require(
            quota.limit > 0 &&
                quota.created >= 0 &&
                quota.remaining >= 0 &&
                quota.created + quota.remaining == quota.limit
        )
        val rows = o.getJSONArray("rooms")
        rooms(rows)
        // The rooms list must hold exactly createdCount entries.
        require(rows.length() == quota.created)
        return quota
    }

    fun quota(raw: String): PartyQuota = quota(JSONObject(raw).get("data"))

    fun blocks(data: Any, owner: String): List<PartyBlockedUser> {
        val rows = data as JSONArray
        val seen = LinkedHashSet<String>()
        return (0 until rows.length()).map {
            val item = rows.getJSONObject(it)
            val target = text(item, "targetUserId")
            // Each row must belong to owner, never name the owner as target, and list each target
            // only once.
            require(text(item, "userId") == owner && target != owner && seen.add(target))
            PartyBlockedUser(
                target,
                item.optString("targetDisplayName", "").ifBlank { "夭光用户" },
                item.optString("createdAt", "")
            )
        }
    }

    fun reports(data: Any): List<PartyOwnReport> {
        val rows = data as JSONArray
        val seen = LinkedHashSet<String>()
        return (0 until rows.length()).map {
            val item = rows.getJSONObject(it)
            val id = text(item, "id")
            require(seen.add(id))
            PartyOwnReport(
                id,
                text(item, "roomId"),
                item.optString("roomTitle", "").ifBlank { "房间举报" },
                text(item, "status"),
                item.optString("createdAt", ""),
                item.optBoolean("duplicate"),
            )
        }.sortedByDescending { it.date }
    }

    fun blockedResult(data: Any, target: String, blocked: Boolean): Set<String> {
        val o = data as JSONObject
        // The reply must echo the requested target and blocked state. The returned set holds the
        // non-blank room ids, with repeats merged.
        require(text(o, "targetUserId") == target && o.opt("blocked") == blocked)
        val left = o.getJSONArray("leftUserRoomIds")
        return (0 until left.length()).map {
            val value = left.get(it) as String
            require(value.isNotBlank())
            value
        }.toSet()
    }
}
