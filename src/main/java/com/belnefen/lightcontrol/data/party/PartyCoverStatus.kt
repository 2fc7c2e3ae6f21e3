/*
 * Turns a room JSON object into a cover review state, the published cover URL and the pending
 * asset id, and maps each state to a user-facing message. parse reads three fields. A status of
 * pending or approved becomes UNKNOWN when its supporting fields fail validation, so the UI never
 * shows a claim the data cannot back.
 */
package com.belnefen.lightcontrol.data.party

import java.net.URI

import org.json.JSONObject

data class PartyCoverStatus(
    val state: PartyCoverReviewState = PartyCoverReviewState.NONE,
    val publishedAsset: String = "",
    val pendingAssetId: String? = null,
) {
    val message: String
        get() = when (state) {
            PartyCoverReviewState.NONE -> ""
            PartyCoverReviewState.PENDING -> "封面已提交审核，通过前继续显示当前封面。"
            PartyCoverReviewState.APPROVED -> "封面已审核通过。"
            PartyCoverReviewState.REJECTED -> "封面审核未通过，继续显示当前封面；请更换图片后重试。"
            PartyCoverReviewState.UNKNOWN -> "封面审核状态暂无法确认，请刷新后重试。"
        }

    companion object {
        fun parse(room: JSONObject): PartyCoverStatus {
            val published = room.opt("coverAsset").let { it as? String }?.trim().orEmpty()
            val pending = room.opt("pendingCoverAssetId").let { it as? String }?.takeIf(::validAssetId)
            // Only an absent key yields NONE; an explicit JSON null arrives as JSONObject.NULL and
            // falls to UNKNOWN. For example, "approved" with coverAsset "/api/v1/party/assets/a1"
            // gives APPROVED, but the same path with "?v=2" appended gives UNKNOWN.
            val state = when (room.opt("coverModerationStatus")) {
                null -> PartyCoverReviewState.NONE
                "pending" -> if (pending == null || published.isBlank()) PartyCoverReviewState.UNKNOWN else PartyCoverReviewState.PENDING
                "approved" -> if (publishedURL(published)) PartyCoverReviewState.APPROVED else PartyCoverReviewState.UNKNOWN
                "rejected" -> PartyCoverReviewState.REJECTED
                else -> PartyCoverReviewState.UNKNOWN
            }
            return PartyCoverStatus(state, published, pending)
        }

        private fun validAssetId(value: String): Boolean {
            // Rejects blank, padded or dot-segment ids, and any character that would leave the
            // path segment or start a query or fragment.
            if (value.isBlank() || value != value.trim() || value in setOf(".", "..")) {
                return false
            }
            return value.none { it.isISOControl() || it == '/' || it == '\\' || it == '?' || it == '#' }
        }

        private fun publishedURL(value: String): Boolean =
            runCatching {
                val uri = URI(value)
                // Absolute URLs must be https with a host and no user info; relative ones must be
                // rooted paths, not scheme-relative.
                val validLocation = if (uri.isAbsolute) {
                    uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
                } else {
                    value.startsWith("/") && !value.startsWith("//") && uri.authority == null
                }
                val path = uri.path.orEmpty()
                validLocation &&
                    uri.query == null &&
                    uri.fragment == null &&
                    path.contains("/api/v1/party/assets/") &&
                    validAssetId(path.substringAfter("/api/v1/party/assets/"))
            }.getOrDefault(false)
    }
}
