/*
 * Turns a JSON protocol package into a LightProtocolProfile, accepting several alternative key
 * spellings for most fields through the JSONObject helpers in RemoteProtocolTemplate.kt.
 * parseProfile is the only entry point. It builds the control template first, and the template's
 * merged defaults then feed both rawDefaults and the write timing. Actions and identify rules are
 * parsed independently of the template. A missing required field stops parsing with an exception
 * rather than producing a partial profile.
 */
package com.belnefen.lightcontrol.protocol

import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object RemoteProtocolPackageParser {
    @Throws(JSONException::class)
    fun parseProfile(json: String): LightProtocolProfile {
        // Malformed JSON throws JSONException here. A missing service UUID, write characteristic
        // or key throws IllegalStateException through error, and a malformed UUID string throws
        // IllegalArgumentException from UUID.fromString.
        val root = JSONObject(json)
        val serviceUuid = root.firstString("serviceUuid", "serviceUUID", "service")
            ?: error("Missing serviceUuid")
        val writeUuid = root.firstString("writeCharacteristic", "writeCharacteristicUuid", "writeUUID")
            ?: error("Missing write characteristic")
        val key = root.firstString("key", "protocolKey") ?: error("Missing protocol key")
        // commandKey falls back to key when it is absent or blank, and label below does the same.
        val commandKey = root.firstString("commandKey") ?: key
        val template = root.optJSONObjectAny("controlTemplate", "control_template")?.parseTemplate()
        val actions = root.optJSONArrayAny("actions")?.parseActions().orEmpty()
        val defaults = template?.defaults.orEmpty()
        // A plural UUID array, when present and non-empty, replaces the single UUID; otherwise the
        // list holds just the single UUID. Only sequence_crc32_v1 writes without response.
        return LightProtocolProfile(
            key = key,
            commandKey = commandKey,
            label = root.firstString("label", "name", "title") ?: key,
            lightMode = root.firstString("lightMode", "mode").toLightMode(),
            serviceUuid = UUID.fromString(serviceUuid),
            serviceUuids = root.optStringArray("serviceUuids", "serviceUUIDs")
                .map(UUID::fromString)
                .ifEmpty { listOf(UUID.fromString(serviceUuid)) },
            writeCharacteristics = root.optStringArray("writeCharacteristics", "writeCharacteristicUuids", "writeUUIDs")
                .map(UUID::fromString)
                .ifEmpty { listOf(UUID.fromString(writeUuid)) },
            prefixes = root.optStringArray("prefixes", "namePrefixes"),
            contains = root.optStringArray("contains", "nameContains"),
            identifyRules = root.optJSONArrayAny("identifyRules", "identify_rules")?.parseIdentifyRules().orEmpty(),
            controlTemplate = template,
            actions = actions,
            rawDefaults = defaults,
            writeType = if (template?.type == "sequence_crc32_v1") LightWriteType.WITHOUT_RESPONSE else LightWriteType.AUTO,
            // Sequence-based templates take their write interval from the defaults, clamped to 100..1000 ms
            writeIntervalMs = if (template?.type in setOf("sequence_crc32_v1", "ltfa86_frame_crc32_v1")) {
                // For example, writeIntervalMs "50" gives 100, "5000" gives 1000, and a missing or
                // non-numeric value gives 100.
                defaults["writeIntervalMs"]?.toLongOrNull()?.coerceIn(100L, 1_000L) ?: 100L
            } else {
                // All other template types, and a profile with no template, use a fixed 70 ms.
                70L
            }
        )
    }

    /**
     * Defaults are merged in a fixed order, so later sources overwrite earlier keys: length (21
     * unless given), then header entries, then defaults entries, then checksum settings.
     */
    private fun JSONObject.parseTemplate(): RemoteControlTemplate {
        val defaults = mutableMapOf<String, String>()
        defaults["length"] = optIntFlexible("length", 21).toString()
        optJSONObjectAny("header")?.toStringMap()?.let(defaults::putAll)
        optJSONObjectAny("defaults")?.toStringMap()?.let(defaults::putAll)
        // Checksum values accept numbers or hex/decimal strings and are stored as decimal strings,
        // so a seed of "0x10" becomes "16".
        optJSONObjectAny("checksum")?.let { checksum ->
            defaults["checksumSeed"] = checksum.optIntFlexible("seed", 0xa7).toString()
            defaults["checksumOutputIndex"] = checksum.optIntFlexible("outputIndex", 20).toString()
            defaults["checksumRotateLeftBits"] = checksum.optIntFlexible("rotateLeftBits", 1).toString()
            // The range sets start and end only when the array exists; missing elements fall back
            // to 0 and 19.
            checksum.optJSONArray("range")?.let {
                defaults["checksumStart"] = it.optInt(0, 0).toString()
                defaults["checksumEnd"] = it.optInt(1, 19).toString()
            }
        }
        return RemoteControlTemplate(
            type = firstString("type", "templateType").orEmpty(),
            templateRef = firstString("templateRef", "ref"),
            defaults = defaults,
            commands = optJSONObjectAny("commands")?.toIntMap().orEmpty(),
            effects = optJSONObjectAny("effects")?.toIntMap().orEmpty()
        )
    }

    /**
     * Entries that are not JSON objects are skipped, but every object yields an action, even one
     * with none of the recognised keys.
     */
    private fun JSONArray.parseActions(): List<RemoteProtocolAction> = (0 until length())
        .map { optJSONObject(it) }
        .mapNotNull { action ->
            action?.let {
                RemoteProtocolAction(
                    actionKey = it.firstString("actionKey", "key", "kind"),
                    commandKey = it.firstString("commandKey"),
                    templateRef = it.firstString("templateRef", "ref"),
                    commandId = it.firstString("commandId"),
                    effectId = it.optIntOrNull("effectId", "effectID"),
                    params = it.optJSONObjectAny("params", "flags")?.toStringMap().orEmpty()
                )
            }
        }

    /**
     * Entries that are not objects, or that lack a non-blank type or value, are dropped.
     */
    private fun JSONArray.parseIdentifyRules(): List<LightIdentifyRule> = (0 until length())
        .map { optJSONObject(it) }
        .mapNotNull { rule ->
            rule?.let {
                LightIdentifyRule(
                    type = it.firstString("type") ?: return@mapNotNull null,
                    value = it.firstString("value") ?: return@mapNotNull null
                )
            }
        }

    /**
     * Matching ignores case, and null or any other value maps to SINGLE.
     */
    private fun String?.toLightMode(): LightMode = when (this?.lowercase()) {
        "multi" -> LightMode.MULTI
        "switchable" -> LightMode.SWITCHABLE
        else -> LightMode.SINGLE
    }
}
