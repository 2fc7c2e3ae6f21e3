/*
 * Validates fields read from transmitter JSON replies and builds control requests. Each reader
 * fails through require with IllegalArgumentException on a bad value, txUnwrap turns a refused
 * reply into TxRemoteError, and txControl checks TxState before picking an apply or an effect
 * payload.
 */
package com.belnefen.lightcontrol.transmitter

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Accepts only a non-blank string of at most max chars with no character below 0x20; a missing key
 * makes get throw JSONException.
 */
fun JSONObject.txText(key: String, max: Int = 256): String {
    val value = get(key)
    require(
        value is String &&
            value.isNotBlank() &&
            value.length <= max &&
            value.all { it.code >= 0x20 },
    ) { "无效字段：$key" }
    return value
}

/**
 * Rejects NaN, infinity and fractions by comparing the double with its truncated long, so 2.5
 * fails (2.0 ≠ 2.5) while 3.0 passes as 3.
 */
fun JSONObject.txLong(key: String, range: LongRange): Long {
    val value = get(key)
    require(
        value is Number &&
            value.toDouble().isFinite() &&
            value.toDouble() == value.toLong().toDouble() &&
            value.toLong() in range,
    ) { "无效数值：$key" }
    return value.toLong()
}

fun JSONObject.txInt(key: String, range: IntRange): Int =
    txLong(key, range.first.toLong()..range.last.toLong()).toInt()

fun JSONObject.txBool(key: String): Boolean {
    val value = get(key)
    require(value is Boolean) { "无效开关：$key" }
    return value
}

fun JSONObject.txOptionalBool(key: String): Boolean? =
    if (isNull(key)) null else txBool(key)

fun txHex(value: String): String {
    require(Regex("[A-Fa-f0-9]{6}").matches(value)) { "颜色必须是六位 RGB" }
    return value.uppercase(Locale.ROOT)
}

fun JSONArray.txObjects(max: Int): List<JSONObject> {
    require(length() in 1..max)
    return List(length()) { getJSONObject(it) }
}

/**
 * A reply with ok false becomes TxRemoteError, with an empty code or message replaced by a default
 * and the message cut to 1024 chars; otherwise data must be an object.
 */
fun txUnwrap(j: JSONObject): JSONObject {
    if (!j.txBool("ok")) {
        val error = j.optJSONObject("error")
        throw TxRemoteError(
            error?.optString("code")?.takeIf { it.isNotEmpty() } ?: "unknown",
            error?.optString("message")?.takeIf { it.isNotEmpty() }?.take(1024) ?: "发射器拒绝了本次请求",
        )
    }
    return j.getJSONObject("data")
}

fun txControl(
    state: TxState,
    color: String,
    effect: String,
    speed: Int,
    mask: Int,
): JSONObject {
    require(state.requireProfile(state.activeProfile).zones == state.zoneCount) {
        "协议区数不匹配"
    }
    // mask must be a nonzero value below 1 shl zoneCount, so with 4 zones it lies in 1..15.
    require(
        effect in state.effects.map(TxEffect::id) &&
            speed in 1..100 &&
            mask in 1 until (1 shl state.zoneCount),
    )
    require(state.unrestricted && state.policyAllowed) {
        "设备尚未提供免定位许可控制状态，请核对固件"
    }
    val hex = txHex(color)
    // Static sends the colour repeated once per zone under apply; other effects send one colour,
    // and the mask only when effectMask is set.
    return if (effect == "static") {
        JSONObject()
            .put("action", "apply")
            .put("profileId", state.activeProfile)
            .put("mask", mask)
            .put("colors", JSONArray(List(state.zoneCount) { hex }))
    } else {
        JSONObject()
            .put("action", "effect")
            .put("profileId", state.activeProfile)
            .put("effectId", effect)
            .put("speed", speed)
            .put("color", hex).apply {
                if (state.effectMask) put("mask", mask)
            }
    }
}
