/*
 * Builds an immutable snapshot of a transmitter from its JSON status, rejecting any payload that
 * disagrees with the product table in TxProducts. parse reads the identity first, then checks
 * profiles, effects, zone colors, policy, network and optional power before building the state.
 * Any failed check throws, so no partly filled state is returned. requireProfile later checks a
 * chosen profile against the same product table.
 */
package com.belnefen.lightcontrol.transmitter

import org.json.JSONObject

data class TxState(
    val identity: TxIdentity,
    val activeProfile: String,
    val profiles: List<TxProfile>,
    val effects: List<TxEffect>,
    val effect: String,
    val speed: Int,
    val color: String,
    val zoneColors: List<String>,
    val transmitting: Boolean,
    val unrestricted: Boolean,
    val policyAllowed: Boolean,
    val policyReason: String,
    val frameApply: Boolean,
    val effectMask: Boolean,
    val profileReadWrite: Boolean,
    val power: TxPower?,
    val outputOwner: String?
) {
    /**
     * parse only accepts payloads where this equals the active profile's zone count.
     */
    val zoneCount: Int get() = identity.zones
    /** Output requests keep at least this gap between them. */
    val minimumControlGapMilliseconds: Int get() = 120
    /**
     * Throws IllegalStateException when no profile or more than one has this id. It then fails if
     * the product is unknown, since a null lookup never equals the zone count.
     */
    fun requireProfile(profile: String): TxProfile =
        checkNotNull(profiles.singleOrNull { it.id == profile }) { "设备未提供该协议" }.also {
            val generic = TxProducts.profiles[identity.productID]
            require(generic?.get(profile) == it.zones) { "产品与协议不匹配" }
        }
    companion object {
        fun parse(j: JSONObject, expectedDevice: String? = null): TxState {
            // Only API version 1 is accepted.
            require(j.txInt("apiVersion", 1..1) == 1)
            val pid = j.txText("productId")
            // An unknown product stops parsing before any other field is read.
            val expected = TxProducts.profiles[pid] ?: throw IllegalStateException("此发射器产品尚未支持")
            val identity = TxIdentity(
                j.txText("deviceId"),
                pid,
                j.txText("transmitterLabel"),
                j.txText("firmwareVersion"),
                j.txInt("zoneCount", 1..30)
            )
            // A null expectedDevice skips this check. Otherwise a different deviceId means a
            // different transmitter answered.
            require(expectedDevice == null || expectedDevice == identity.deviceID) { "发射器身份已变化，请重新连接" }
            val profiles = j.getJSONArray("profiles").txObjects(8).map {
                TxProfile(
                    it.txText("id"),
                    it.txText("label"),
                    it.txInt("zoneCount", 1..30),
                    it.txOptionalBool("experimental") == true
                )
            }
            // Ids must be unique, and each profile's zone count must match the product table. For
            // example, a table entry of 10 zones rejects a reported profile with 12.
            require(profiles.map { it.id }.distinct().size == profiles.size && profiles.all { expected[it.id] == it.zones })
            val activeProfile = j.txText("activeProfileId")
            // A missing active profile gives null, which never equals the zone count, so parsing
            // fails.
            require(profiles.firstOrNull { it.id == activeProfile }?.zones == identity.zones)
            val effects = j.getJSONArray("effects").txObjects(TxProducts.effects.size).map {
                TxEffect(it.txText("id"), it.txText("label"))
            }
            // Effect ids must be unique and known to TxProducts.
            require(effects.map { it.id }.distinct().size == effects.size && effects.all { TxProducts.effects.contains(it.id) })
            val effect = j.txText("effectId")
            require(effects.any { it.id == effect })
            val colors = j.getJSONArray("zoneColors")
            // Exactly one color per zone is required, so a 3-zone device needs 3 entries.
            require(colors.length() == identity.zones)
            val zoneColors = List(colors.length()) { txHex(colors.getString(it)) }
            val policy = j.getJSONObject("policy")
            val policyState = policy.txText("state")
            require(policyState == "allowed" || policyState == "locked")
            // remainingSeconds is range-checked but not stored.
            policy.txLong("remainingSeconds", 0..Int.MAX_VALUE.toLong())
            require(policy.get("reason") is String && (policy.get("reason") as String).length <= 1024)
            // Network fields are validated only, not kept in the state
            val network = j.getJSONObject("network")
            require(network.txText("mode") is String && network.get("hostname") is String &&
                network.txBool("staConnected") is Boolean)
            val capabilities = j.optJSONObject("capabilities")
            // Power is parsed only when the capability flag is true. Otherwise it is null, even if
            // a txPower object is present.
            val power = if (capabilities?.txOptionalBool("txPower") == true) {
                val value = j.getJSONObject("txPower")
                val listed = value.getJSONArray("availableDbm")
                require(listed.length() in 1..8)
                val levels = List(listed.length()) {
                    val v = listed.get(it)
                    // Rejects non-integral values: 5.0 passes, but 5.5 fails because 5.5 differs
                    // from 5.0.
                    require(v is Number && v.toDouble() == v.toInt().toDouble())
                    v.toInt()
                }
                val official = setOf(-30, -20, -15, -10, 0, 5, 7, 10)
                require(levels.distinct().size == levels.size && levels.all { it in official })
                require(value.txBool("persistent"))
                val dbm = value.txInt("dbm", -30..10)
                // The current level must be one of the listed levels.
                require(dbm in levels)
                TxPower(dbm, levels, value.txBool("ready"))
            } else null
            // unrestricted needs both required == false and mode "unrestricted". profileReadWrite
            // also needs config version 2. A JSON null outputOwner becomes Kotlin null.
            return TxState(identity, activeProfile, profiles, effects, effect,
                j.txInt("speed", 1..100), txHex(j.txText("color")), zoneColors,
                j.txBool("isTransmitting"), policy.txOptionalBool("required") == false &&
                    policy.optString("mode") == "unrestricted", policyState == "allowed",
                policy.get("reason") as String, capabilities?.txOptionalBool("frameApply") == true,
                capabilities?.txOptionalBool("effectMask") == true,
                capabilities?.txOptionalBool("profileReadWrite") == true &&
                    capabilities.optInt("profileConfigVersion") == 2, power,
                if (j.isNull("outputOwner")) null else j.txText("outputOwner"))
        }
    }
}
