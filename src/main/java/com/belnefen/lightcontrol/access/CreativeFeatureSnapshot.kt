/*
 * Turns a raw JSON response into the set of creative features a user may use, and rejects anything
 * malformed instead of guessing. parse checks the envelope, the schema version and the user, then
 * each known feature entry, reading values through the two strict helpers at the bottom. Any
 * failure throws, from require, from error or from the JSON library on a missing key.
 */
package com.belnefen.lightcontrol.access

import org.json.JSONObject

data class CreativeFeatureSnapshot(
    val userId: String,
    val revision: Long,
    val validSeconds: Int,
    val allowed: Set<CreativeFeature>
) {
    companion object {
        fun parse(
            raw: String,
            expectedUser: String
        ): CreativeFeatureSnapshot {
            val envelope = JSONObject(raw)
            // The flag must be a real JSON boolean, so a string "true" fails.
            require(envelope.parseBoolean("ok"))
            val value = envelope.getJSONObject("data")
            require(
                value.parseInteger("schemaVersion") == 1L
                    && expectedUser.isNotBlank()
                    && value.getString("userId") == expectedUser
            )
            val revision = value.parseInteger("revision")
            val lease = value.parseInteger("validForSeconds")
            // The 1..60 range keeps the later toInt exact and caps how long a lease can last.
            require(revision >= 0L && lease in 1..60)
            val features = value.getJSONObject("features")
            // The payload must describe exactly the known features, no more and no less.
            require(
                features.keys().asSequence().toSet()
                    == CreativeFeature.entries.map { it.id }.toSet()
            )
            val allowed = buildList {
                CreativeFeature.entries.forEach { feature ->
                    val item = features.getJSONObject(feature.id)
                    val enabled = item.parseBoolean("enabled")
                    val allowedFeature = item.parseBoolean("allowed")
                    val account = item.parseBoolean("accountGranted")
                    val password = item.parseBoolean("passwordGranted")
                    // Read only to check that the field is present and boolean; its value is not
                    // used.
                    item.parseBoolean("passwordEnabled")
                    require(item.get("reason") is String)
                    // The payload's verdict must match the rule recomputed here: enabled with no
                    // grant must say false, and enabled with only the password grant must say
                    // true.
                    require(
                        allowedFeature == (enabled && (account || password))
                    )
                    if (allowedFeature) add(feature)
                }
            }.toSet()
            return CreativeFeatureSnapshot(
                expectedUser,
                revision,
                lease.toInt(),
                allowed
            )
        }

        private fun JSONObject.parseBoolean(name: String): Boolean {
            return when (val item = get(name)) {
                is Boolean -> item
                else -> error("Invalid boolean")
            }
        }

        private fun JSONObject.parseInteger(name: String): Long {
            val number = get(name) as? Number
                ?: error("Invalid integer")
            val value = number.toLong()
            // Rejects fractions: for 2.5 the long is 2, and 2.0 != 2.5 fails, while 3.0 passes as
            // 3.
            require(number.toDouble() == value.toDouble())
            return value
        }
    }
}
