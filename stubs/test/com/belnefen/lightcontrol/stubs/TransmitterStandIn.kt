/*
 * Stand-in for a light-stick transmitter (a device, not rebuilt): product XS with 7 zones and the
 * profiles XS and RXQ. It keeps its output state and each profile's configuration in memory and
 * answers the ops the app sends ("state", "control", "stop", "settings", "profile") from them, in
 * the {"ok":..,"data"|"error"} envelope. TxLocalStandIn serves it over HTTP, TxBleStandIn over GATT.
 */
package com.belnefen.lightcontrol.stubs

import org.json.JSONArray
import org.json.JSONObject

class TransmitterStandIn(val deviceId: String = "TX-7A21") {
    val profiles = linkedMapOf("XS" to 7, "RXQ" to 7)
    private val effects = listOf("static" to "常亮", "breath" to "呼吸", "rainbow" to "彩虹", "purpleflow" to "流光")
    var activeProfile = "XS"
    var effect = "static"
    var speed = 50
    var color = "FFFFFF"
    val zoneColors = MutableList(7) { "FFFFFF" }
    var transmitting = false
    /** Who drives the output: "app_http", "app_ble", another source, or null. */
    var owner: String? = null
    var dbm = 7
    private val configs = mutableMapOf<String, JSONObject>()
    private var draft: JSONObject? = null
    /** Every op as it arrived, for the tests to look at. */
    val received = mutableListOf<Pair<String, JSONObject>>()

    fun identity(): JSONObject = JSONObject()
        .put("apiVersion", 1).put("bleProtocolVersion", 2)
        .put("productId", "XS").put("zoneCount", 7)
        .put("deviceId", deviceId).put("transmitterLabel", "舞台发射器").put("firmwareVersion", "2.1.0")
        .put("activeProfileId", activeProfile).put("profiles", profileList())

    private fun profileList() = JSONArray(profiles.map { (id, zones) ->
        JSONObject().put("id", id).put("label", id).put("zoneCount", zones)
    })

    fun state(): JSONObject = JSONObject()
        .put("apiVersion", 1).put("productId", "XS").put("deviceId", deviceId)
        .put("transmitterLabel", "舞台发射器").put("firmwareVersion", "2.1.0").put("zoneCount", 7)
        .put("profiles", profileList()).put("activeProfileId", activeProfile)
        .put("effects", JSONArray(effects.map { JSONObject().put("id", it.first).put("label", it.second) }))
        .put("effectId", effect).put("speed", speed).put("color", color)
        .put("zoneColors", JSONArray(zoneColors)).put("isTransmitting", transmitting)
        .put("policy", JSONObject().put("state", "allowed").put("remainingSeconds", 0).put("reason", "")
            .put("required", false).put("mode", "unrestricted"))
        .put("network", JSONObject().put("mode", "sta").put("hostname", "belnefen-tx").put("staConnected", true))
        .put("capabilities", JSONObject().put("txPower", true).put("frameApply", true).put("effectMask", true)
            .put("profileReadWrite", true).put("profileConfigVersion", 2))
        .put("txPower", JSONObject().put("availableDbm", JSONArray(listOf(0, 7, 10))).put("persistent", true)
            .put("dbm", dbm).put("ready", true))
        .put("outputOwner", owner ?: JSONObject.NULL)

    /** One op from the transport [via] ("app_http" or "app_ble"), answered in the envelope. */
    @Synchronized
    fun answer(op: String, params: JSONObject, via: String): JSONObject {
        received += op to params
        return try {
            JSONObject().put("ok", true).put("data", handle(op, params, via))
        } catch (error: Failure) {
            JSONObject().put("ok", false).put("error", JSONObject().put("code", error.code).put("message", error.message))
        }
    }

    private class Failure(val code: String, message: String) : Exception(message)

    private fun handle(op: String, params: JSONObject, via: String): JSONObject = when (op) {
        "state" -> state()
        "control" -> {
            if (owner != null && owner != via) throw Failure("output_busy", "输出被其他来源占用")
            val profile = params.getString("profileId")
            if (profile !in profiles) throw Failure("bad_request", "未知协议")
            val mask = params.optInt("mask", (1 shl 7) - 1)
            when (params.getString("action")) {
                "apply" -> {
                    val colors = params.getJSONArray("colors")
                    for (zone in 0 until 7) if (mask and (1 shl zone) != 0) zoneColors[zone] = colors.getString(zone)
                    color = colors.getString(0)
                    effect = "static"
                }
                "effect" -> {
                    effect = params.getString("effectId")
                    speed = params.getInt("speed")
                    color = params.getString("color")
                }
                else -> throw Failure("bad_request", "未知动作")
            }
            activeProfile = profile
            transmitting = true
            owner = via
            state()
        }
        "stop" -> { transmitting = false; owner = null; state() }
        "settings" -> {
            val level = params.getInt("txPowerDbm")
            if (level !in listOf(0, 7, 10)) throw Failure("bad_request", "不支持的功率")
            dbm = level; transmitting = false; owner = null
            state()
        }
        "profile" -> profile(params.getString("command").split(' '))
        else -> throw Failure("bad_request", "未知操作")
    }

    private fun profile(words: List<String>): JSONObject {
        val profile = words[1]
        if (profile !in profiles) throw Failure("bad_request", "未知协议")
        val saved = configs.getOrPut(profile) { defaults(profile, 0) }
        when (words[0]) {
            "GET" -> return saved
            "BEGIN" -> {
                if (words[2].toLong() != saved.getLong("revision")) throw Failure("conflict", "配置已变化")
                draft = JSONObject(saved.toString())
            }
            "CANCEL" -> draft = null
            "COMMIT" -> {
                val next = draft ?: throw Failure("conflict", "没有打开的配置事务")
                configs[profile] = next.put("revision", saved.getLong("revision") + 1)
                draft = null
            }
            else -> {
                val open = draft ?: throw Failure("conflict", "没有打开的配置事务")
                edit(open, profile, words)
            }
        }
        return configs.getValue(profile)
    }

    private fun edit(open: JSONObject, profile: String, words: List<String>) {
        val colors = open.getJSONArray("colors")
        when (words[0]) {
            "COUNT" -> {
                val count = words[2].toInt()
                while (colors.length() > count) colors.remove(colors.length() - 1)
                while (colors.length() < count) colors.put(color("自定义", "8B5CF6", "-"))
            }
            "COLOR" -> colors.put(
                words[2].toInt(),
                color(String(words[5].chunked(2).map { it.toInt(16).toByte() }.toByteArray()), words[4], words[3]),
            )
            "ACTION" -> action(open, words[2]).put("key", words[3])
            "EFFECTCOLOR" -> action(open, words[2]).put("color", words[3])
            "DEFAULTS" -> {
                val fresh = defaults(profile, open.getLong("revision"))
                open.put("colors", fresh.getJSONArray("colors")).put("actions", fresh.getJSONArray("actions"))
            }
            else -> throw Failure("bad_request", "未知配置命令")
        }
    }

    private fun action(open: JSONObject, id: String): JSONObject {
        val actions = open.getJSONArray("actions")
        return (0 until actions.length()).map { actions.getJSONObject(it) }.firstOrNull { it.getString("id") == id }
            ?: throw Failure("bad_request", "未知按钮")
    }

    private fun color(name: String, hex: String, key: String) =
        JSONObject().put("name", name).put("color", hex).put("key", key)

    private fun defaults(profile: String, revision: Long): JSONObject {
        val names = listOf("红" to "FF0000", "橙" to "FF8800", "黄" to "FFFF00", "绿" to "00FF00", "青" to "00FFFF",
            "蓝" to "0000FF", "紫" to "8B5CF6", "粉" to "FF66CC", "白" to "FFFFFF")
        val actions = listOf("hold", "fastflash", "breath", "chase", "alternate", "purpleflow", "purplewave",
            "purplepulse", "rainbow", "rgb", "off")
        return JSONObject().put("schema", 2).put("profile", profile).put("revision", revision)
            .put("colors", JSONArray(names.mapIndexed { index, (name, hex) -> color(name, hex, "${index + 1}") }))
            .put("actions", JSONArray(actions.mapIndexed { index, id ->
                JSONObject().put("id", id).put("key", ('a' + index).toString())
                    .put("color", if (id.startsWith("purple")) "8B5CF6" else JSONObject.NULL)
            }))
    }
}
