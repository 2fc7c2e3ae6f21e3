/*
 * Checks account API replies: checked runs a validator over the data object of a successful reply
 * and turns any parse or check failure into an invalid_response failure, while results that are
 * not successes pass through unchanged. The public validators describe each reply's shape by
 * combining the private text, integers and growth checks, and signal a mismatch by throwing.
 * checkIn and deviceGrowth reuse member and points on their nested objects.
 */
package com.belnefen.lightcontrol.data.account

import com.belnefen.lightcontrol.network.ApiError
import com.belnefen.lightcontrol.network.ApiResult
import java.math.BigDecimal
import org.json.JSONObject

internal object AccountReceipts {
    fun checked(result: ApiResult<String>, validate: (JSONObject) -> Unit): ApiResult<String> {
        if (result !is ApiResult.Success) return result
        return try {
            val envelope = JSONObject(result.value)
            // A missing or non-true ok flag throws here, so the catch below reports it the same
            // way as a malformed body.
            require(envelope.opt("ok") == true)
            validate(envelope.getJSONObject("data"))
            result
        } catch (e: Exception) {
            ApiResult.Failure(null, ApiError("invalid_response", "服务器回执不完整，请重试"))
        }
    }

    /**
     * A field passes only when it is a non-blank string, so numbers, null or whitespace-only text
     * fail.
     */
    private fun text(data: JSONObject, vararg fields: String) = fields.forEach {
        require((data.opt(it) as? String)?.isNotBlank() == true)
    }

    private fun integers(data: JSONObject, vararg fields: String) = fields.forEach {
        val value = data.opt(it)
        require(value is Number || value is String)
        // Numbers and numeric strings pass only when they are whole and fit in a Long: 42, "42"
        // and 42.0 pass, while 4.5 or "abc" make this a failure.
        val integer = runCatching { BigDecimal(value.toString()).longValueExact() }
        require(integer.isSuccess)
    }

    // Falls back to the "growth" field when "growthValue" is absent or null.
    private fun growth(data: JSONObject) =
        integers(data, if (data.isNull("growthValue")) "growth" else "growthValue")

    fun member(data: JSONObject) {
        text(data, "level", "title")
        integers(data, "points", "checkInStreak")
        growth(data)
        require(data.opt("lastCheckInDate") is String)
    }

    fun points(data: JSONObject) {
        integers(data, "totalPoints", "checkInStreak")
        growth(data)
        require(data.opt("lastCheckInDate") is String)
        val history = data.getJSONArray("checkInHistory")
        for (index in 0 until history.length()) {
            val item = history.getJSONObject(index)
            text(item, "id", "dateKey", "createdAt")
            integers(item, "reward", "streak")
        }
        val ledger = data.getJSONArray("ledger")
        for (index in 0 until ledger.length()) {
            val item = ledger.getJSONObject(index)
            text(item, "id", "type", "title", "dateKey", "createdAt", "source")
            integers(item, "amount", "growth", "balanceAfter", "growthAfter")
        }
    }

    fun checkIn(data: JSONObject) {
        require(data.opt("checkedIn") is Boolean && data.opt("duplicate") is Boolean)
        // At least one flag must be true, so a reply that is neither checked in nor duplicate is
        // rejected.
        require(data.opt("checkedIn") == true || data.opt("duplicate") == true)
        integers(data, "reward")
        member(data.getJSONObject("member"))
        points(data.getJSONObject("points"))
    }

    fun feedback(data: JSONObject, userId: String) {
        text(data, "id", "userId", "problemType", "createdAt")
        // The reply must belong to the calling user and be in the received state.
        require(data.opt("userId") == userId && data.opt("status") == "received")
    }

    fun address(data: JSONObject) {
        text(data, "id", "receiver", "phone", "region", "detail")
        require(data.isNull("isDefault") || data.opt("isDefault") is Boolean)
    }

    fun deviceGrowth(data: JSONObject, deviceId: String, usage: Boolean) {
        // The id is compared as text, so a numeric id in the reply matches through its string
        // form.
        require(data.optString("id") == deviceId)
        text(data, "model", "serialNumber")
        // deviceName is used only when name is missing, so a present but blank name fails even if
        // deviceName is set.
        require(data.optString("name", data.optString("deviceName")).isNotBlank())
        integers(data, "battery", "rssi")
        require(data.opt("connected") is Boolean && data.opt("bound") is Boolean)
        member(data.getJSONObject("member"))
        points(data.getJSONObject("points"))
        val events = data.getJSONArray("growthEvents")
        for (index in 0 until events.length()) {
            val item = events.getJSONObject(index)
            text(item, "id", "type", "title", "dateKey", "createdAt")
            integers(item, "amount", "growth", "balanceAfter", "growthAfter")
        }
        // The usage block is required and checked only when the caller asks for it.
        if (usage) {
            val usageData = data.getJSONObject("usage")
            integers(usageData, "totalControlledSeconds", "awardedBlocks", "blockSeconds", "nextAwardInSeconds")
            text(usageData, "updatedAt")
        }
    }
}
