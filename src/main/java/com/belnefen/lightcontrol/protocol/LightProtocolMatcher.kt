/*
 * Picks the protocol profile for a BLE advertisement by running four passes in order: name rules,
 * a sequence_crc32_v1 profile whose service UUID is advertised, any shared service UUID, then any
 * positive identify rule. Each pass scans profiles most specific first, with ties broken by key,
 * and the first hit wins; null means no pass matched.
 */
package com.belnefen.lightcontrol.protocol

import java.util.Locale

object LightProtocolMatcher {
    fun matchProfile(
        advertisement: BleAdvertisement,
        profiles: List<LightProtocolProfile> = BuiltInLightProtocolCatalog.profiles
    ): LightProtocolProfile? {
        val orderedProfiles = profiles.sortedWith(
            compareByDescending<LightProtocolProfile> { it.specificityScore() }
                .thenBy { it.key }
        )
        val name = advertisement.name.orEmpty().trim()
        // The name pass is skipped for blank names, so nameless devices fall through to UUID
        // matching.
        if (name.isNotEmpty()) {
            orderedProfiles.firstOrNull { it.matchesByName(advertisement) }?.let { return it }
        }

        orderedProfiles
            .firstOrNull {
                it.controlTemplate?.type == "sequence_crc32_v1" &&
                    advertisement.serviceUuids.contains(it.serviceUuid)
            }
            ?.let { return it }

        orderedProfiles.firstOrNull { profile ->
            profile.serviceUuids.any { advertisement.serviceUuids.contains(it) }
        }?.let { return it }

        return orderedProfiles.firstOrNull { profile ->
            profile.effectiveIdentifyRules
                .filterNot { it.isNegative }
                .any { it.matches(advertisement) }
        }
    }

    private fun LightProtocolProfile.matchesByName(advertisement: BleAdvertisement): Boolean {
        val rules = effectiveIdentifyRules
        // Every negative rule has to hold for the advertisement.
        if (rules.filter { it.isNegative }.any { !it.matches(advertisement) }) return false

        val positive = rules.filterNot { it.isNegative }
        if (positive.isNotEmpty()) {
            // Rules whose type mentions service are ignored here unless it also mentions name; if
            // every positive rule is ignored the result is false and prefixes are never tried.
            return positive
                .filter { it.type.lowercase(Locale.US).contains("name") || !it.type.contains("service", ignoreCase = true) }
                .any { it.matches(advertisement) }
        }

        // Only profiles with no positive rules reach this case-insensitive fallback; empty prefix
        // and contains lists give false.
        val name = advertisement.name.orEmpty().uppercase(Locale.US)
        val prefixMatch = prefixes.any { name.startsWith(it.uppercase(Locale.US)) }
        val containsMatch = contains.any { name.contains(it.uppercase(Locale.US)) }
        if (!prefixMatch && !containsMatch) return false
        return true
    }

    private fun LightProtocolProfile.specificityScore(): Int {
        val ruleScore = effectiveIdentifyRules
            .filterNot { it.isNegative }
            .maxOfOrNull { it.specificityScore } ?: 0
        // Prefix matches weigh more than substring matches.
        val prefixScore = prefixes.maxOfOrNull { it.length + 6_000 } ?: 0
        // Example: prefix "AB" scores 6002 and contains "ABCDE" scores 4005, so the profile scores
        // 6002 unless a rule scores higher.
        val containsScore = contains.maxOfOrNull { it.length + 4_000 } ?: 0
        return maxOf(ruleScore, prefixScore, containsScore)
    }
}
