/*
 * Keeps, per device id, the last profile key seen and any A3 identity parsed from its
 * advertisements, then turns that into a profile through A3Channel.applying. A record without an
 * identity marks the device blocked. observe updates records from each advertisement, and
 * revokeExcept clears identities whose profile no longer qualifies.
 */
package com.belnefen.lightcontrol.protocol

class A3EvidenceStore {
    private data class Record(val profileKey: String, val identity: A3Identity?)
    private val records = mutableMapOf<String, Record>()

    fun observe(id: String, profile: LightProtocolProfile, ad: BleAdvertisement): LightProtocolProfile {
        val previous = records[id]
        val nameClaims = Regex("^(LEDNETWF|IOTWF)[0-9A-F]{2}00A3")
            .containsMatchIn((ad.name ?: "").uppercase())
        val claimsA3 = nameClaims || profile.controlTemplate?.type == "zengge_a3_frame_v1"

        if (!A3Channel.supports(profile)) {
            if (previous != null) records[id] = Record(profile.key, null)
        } else {
            val (primary, secondary) = A3Identity.packets(ad)
            val recognized = primary.filter(A3Identity::hasRecognizedHeader)
            val parsed = recognized.mapNotNull { A3Identity.parse(it, secondary) }
            // If any recognized packet fails to parse, the device is blocked instead of using the
            // packets that did parse.
            if (recognized.isNotEmpty() && parsed.size != recognized.size) {
                if (previous != null || claimsA3) records[id] = Record(profile.key, null)
            } else if (parsed.isNotEmpty()) {
                records[id] = Record(profile.key, parsed.first())
            } else if (previous != null) {
                // With no new identity, the old one survives only if the profile key is unchanged.
                records[id] = previous.copy(
                    identity = previous.identity.takeIf { previous.profileKey == profile.key },
                    profileKey = profile.key,
                )
            } else if (claimsA3) {
                records[id] = Record(profile.key, null)
            }
        }
        val record = records[id]
        return A3Channel.applying(record?.identity, profile, record != null && record.identity == null)
    }

    fun revokeExcept(profiles: List<LightProtocolProfile>) {
        val valid = profiles.filter(A3Channel::supports).map { it.key }.toSet()
        records.keys.toList().forEach { id ->
            val record = records[id] ?: return@forEach
            // The record stays, so the device remains blocked until a later advertisement parses.
            if (record.profileKey !in valid) records[id] = record.copy(identity = null)
        }
    }
}
