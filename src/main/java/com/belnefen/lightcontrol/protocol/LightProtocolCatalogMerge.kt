/*
 * Builds, merges and resolves layered light protocol catalogs, where an overlay catalog is laid
 * over a base such as the bundled baseline. Protocol and effect entries are keyed by key and id,
 * and tombstone sets record which keys and ids are withdrawn. mergeCatalogLayers yields a combined
 * catalog that still holds removed entries, and appliedCatalogState then reduces a catalog to the
 * profiles and effect count actually in force.
 */
package com.belnefen.lightcontrol.protocol

import java.util.Date

object LightProtocolCatalogMerge {
    /**
     * Every profile becomes an ACTIVE entry with an empty checksum and updatedAtMillis of 0.
     */
    fun makeBundledBaselineCatalog(
        profiles: List<LightProtocolProfile> = BuiltInLightProtocolCatalog.profiles,
        builtInRemovedProtocolKeys: Set<String> = emptySet(),
    ): LightProtocolCatalog = LightProtocolCatalog(
        revision = "bundled-baseline",
        protocols = profiles.map { profile ->
            RemoteLightProtocolCatalogEntry(
                key = profile.key,
                checksum = "",
                status = LightProtocolCatalogStatus.ACTIVE,
                profile = profile,
            )
        },
        effects = emptyList(),
        protocolTombstones = builtInRemovedProtocolKeys,
        effectTombstones = emptySet(),
        updatedAtMillis = Date(0L).time,
        source = "bundled-baseline",
    )

    fun hasTombstonePayload(catalog: LightProtocolCatalog): Boolean =
        catalog.protocolTombstones.isNotEmpty() || catalog.effectTombstones.isNotEmpty()

    /**
     * With allowTombstoneRevival false, an overlay entry never clears a tombstone. With it true,
     * an overlay entry that is not REMOVED clears its key, unless the overlay's own tombstones or
     * builtInRemovedProtocolKeys name that key, since those are re-added last.
     */
    fun mergeCatalogLayers(
        base: LightProtocolCatalog,
        overlay: LightProtocolCatalog,
        builtInRemovedProtocolKeys: Set<String> = emptySet(),
        allowTombstoneRevival: Boolean,
    ): LightProtocolCatalog {
        // Linked maps keep base order, so overlay entries with new keys are appended and entries
        // with existing keys are replaced in place.
        val protocolEntries = linkedMapOf<String, RemoteLightProtocolCatalogEntry>()
        base.protocols.forEach { protocolEntries[it.key] = it }
        val effectEntries = linkedMapOf<String, RemoteLightEffectCatalogEntry>()
        base.effects.forEach { effectEntries[it.id] = it }

        val protocolTombstones = base.protocolTombstones.toMutableSet().apply {
            addAll(builtInRemovedProtocolKeys)
        }
        val effectTombstones = base.effectTombstones.toMutableSet()

        base.protocols
            .filter { it.status == LightProtocolCatalogStatus.REMOVED }
            .forEach { protocolTombstones.add(it.key) }
        base.effects
            .filter { it.status == LightProtocolCatalogStatus.REMOVED }
            .forEach { effectTombstones.add(it.id) }

        // Without revival, any base entry that is not operational becomes a tombstone, so an
        // overlay cannot bring it back.
        if (!allowTombstoneRevival) {
            base.protocols
                .filter { !it.status.isOperational }
                .forEach { protocolTombstones.add(it.key) }
            base.effects
                .filter { !it.status.isOperational }
                .forEach { effectTombstones.add(it.id) }
        }

        protocolTombstones.addAll(overlay.protocolTombstones)
        effectTombstones.addAll(overlay.effectTombstones)

        overlay.protocols.forEach { entry ->
            if (entry.status == LightProtocolCatalogStatus.REMOVED) {
                protocolTombstones.add(entry.key)
            } else if (allowTombstoneRevival) {
                protocolTombstones.remove(entry.key)
            }
            // Removed entries are still stored. Dropping them from the result is left to
            // appliedCatalogState.
            protocolEntries[entry.key] = entry
        }
        overlay.effects.forEach { entry ->
            if (entry.status == LightProtocolCatalogStatus.REMOVED) {
                effectTombstones.add(entry.id)
            } else if (allowTombstoneRevival) {
                effectTombstones.remove(entry.id)
            }
            effectEntries[entry.id] = entry
        }
        // Explicit tombstones always win over entries revived above.
        protocolTombstones.addAll(overlay.protocolTombstones)
        protocolTombstones.addAll(builtInRemovedProtocolKeys)
        effectTombstones.addAll(overlay.effectTombstones)

        // Protocols are sorted by key, but effects keep insertion order. The overlay's revision
        // and source are used unless blank, and its updatedAtMillis and noChange are always taken.
        return LightProtocolCatalog(
            revision = overlay.revision.ifBlank { base.revision },
            protocols = protocolEntries.values.sortedBy { it.key },
            effects = effectEntries.values.toList(),
            protocolTombstones = protocolTombstones,
            effectTombstones = effectTombstones,
            updatedAtMillis = overlay.updatedAtMillis,
            source = overlay.source.ifBlank { base.source },
            noChange = overlay.noChange,
        )
    }

    fun appliedCatalogState(
        catalog: LightProtocolCatalog,
        bundledBaselineCatalog: LightProtocolCatalog,
        builtInRemovedProtocolKeys: Set<String> = emptySet(),
    ): AppliedLightProtocolCatalogState {
        // Built-in removals are added to a new set, so the passed catalog is not mutated.
        val protocolTombstones = catalog.protocolTombstones + builtInRemovedProtocolKeys
        val effectTombstones = catalog.effectTombstones
        val effectiveProfiles = linkedMapOf<String, LightProtocolProfile>()

        // Baseline profiles seed the result, so a profile survives even when the catalog has no
        // entry for it.
        bundledBaselineCatalog.protocols
            .filter { it.status.isOperational && it.key !in protocolTombstones }
            .forEach { entry -> entry.profile?.let { effectiveProfiles[it.key] = it } }

        catalog.protocols.forEach { entry ->
            val tombstoned = entry.key in protocolTombstones
            // Removal uses entry.key while insertion uses profile.key, so the two must match for a
            // later entry to drop an earlier profile.
            if (!entry.status.isOperational || tombstoned) {
                effectiveProfiles.remove(entry.key)
            } else {
                entry.profile?.let { effectiveProfiles[it.key] = it }
            }
        }

        // An effect counts only if at least one of its protocol keys is not tombstoned. An effect
        // with no protocolKeys is never counted, because any on an empty list is false.
        val dynamicEffectCount = catalog.effects.count { effect ->
            effect.status.isOperational &&
                effect.id !in effectTombstones &&
                effect.protocolKeys.any { it !in protocolTombstones }
        }

        return AppliedLightProtocolCatalogState(
            profiles = effectiveProfiles.values.toList(),
            effectCount = dynamicEffectCount,
            protocolTombstoneCount = protocolTombstones.size,
            effectTombstoneCount = effectTombstones.size,
        )
    }
}
