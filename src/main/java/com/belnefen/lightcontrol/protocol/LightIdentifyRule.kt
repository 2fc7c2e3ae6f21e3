/*
 * Decides whether one BLE advertisement meets one identification rule, and scores how narrow that
 * rule is. The rule type is normalised once per instance by trimming, lowercasing and removing
 * underscores and hyphens, so "Name_Prefix" and "name-prefix" pick the same branch. Name rules
 * compare against the advertisement name. The other rules look at service UUIDs, manufacturer data
 * or service data. specificityScore gives higher numbers to narrower kinds of rule.
 */
package com.belnefen.lightcontrol.protocol

import java.util.Locale

/** Identification rule for protocol matching. */
data class LightIdentifyRule(
    val type: String,
    val value: String
) {
    /**
     * Type strings that normalise to none of the listed names reach the else branches in matches
     * and specificityScore.
     */
    private val normalizedType = type.trim().lowercase(Locale.US).replace("_", "").replace("-", "")

    /**
     * This flag only reports the kind of rule, because matches already inverts the result for
     * these types by itself.
     */
    val isNegative: Boolean
        get() = normalizedType in setOf("namenotcontains", "notcontains", "namenotregex", "notregex")

    fun matches(advertisement: BleAdvertisement): Boolean {
        val trimmedValue = value.trim()
        // A blank value never matches, even for the negative types.
        if (trimmedValue.isEmpty()) return false

        // A missing name counts as empty, so a not-contains rule passes when the advertisement has
        // no name.
        val deviceName = (advertisement.name ?: "").trim()
        val upperName = deviceName.uppercase(Locale.US)
        val upperValue = trimmedValue.uppercase(Locale.US)

        // Name comparisons uppercase both sides with Locale.US, so they ignore case whatever the
        // device locale.
        return when (normalizedType) {
            "nameprefix", "prefix" -> upperName.startsWith(upperValue)
            "exact", "nameexact" -> upperName == upperValue
            "contains", "namecontains" -> upperName.contains(upperValue)
            "namenotcontains", "notcontains" -> !upperName.contains(upperValue)
            "regex", "nameregex" -> runCatching { Regex(trimmedValue, RegexOption.IGNORE_CASE).containsMatchIn(deviceName) }.getOrDefault(false)
            "namenotregex", "notregex" -> runCatching { !Regex(trimmedValue, RegexOption.IGNORE_CASE).containsMatchIn(deviceName) }.getOrDefault(false)
            "serviceuuid" -> advertisement.serviceUuids.any { it.toString().equals(trimmedValue, ignoreCase = true) }
            "manufacturerprefix" -> advertisement.manufacturerData.values.any {
                // Hex comparison ignores case, and one matching manufacturer entry is enough.
                it.toHex().startsWith(trimmedValue.normalizedHex(), ignoreCase = true)
            }
            "manufacturercontains" -> advertisement.manufacturerData.values.any {
                it.toHex().contains(trimmedValue.normalizedHex(), ignoreCase = true)
            }
            "servicedataprefix" -> advertisement.serviceData.values.any {
                it.toHex().startsWith(trimmedValue.normalizedHex(), ignoreCase = true)
            }
            "servicedatacontains" -> advertisement.serviceData.values.any {
                it.toHex().contains(trimmedValue.normalizedHex(), ignoreCase = true)
            }
            else -> upperName.startsWith(upperValue)
        }
    }

    val specificityScore: Int
        get() {
            val base = when (normalizedType) {
                "exact", "nameexact" -> 10_000
                "regex", "nameregex" -> 8_000
                "prefix", "nameprefix" -> 6_000
                "contains", "namecontains" -> 4_000
                "serviceuuid" -> 3_000
                "manufacturerprefix", "manufacturercontains", "servicedataprefix", "servicedatacontains" -> 2_000
                else -> 1_000
            }
            // The untrimmed value length breaks ties within a tier, so exact "ABC" scores 10003.
            // Negative types and unlisted types get the base of 1000.
            return base + value.length
        }
}
