/*
 * Turns party light-sync JSON into state and config values. It accepts payloads wrapped in a
 * "data" object or bare, tries several key names for each field, and fills fixed defaults for
 * missing fields. A stream event can yield no updates, one, or a Config update followed by a Light
 * update.
 */
package com.belnefen.lightcontrol.data.party

import org.json.JSONObject
import java.util.Locale

object PartyLightSyncParser {
    fun parseSnapshot(json: String, roomId: String): Pair<PartyLightSyncState, PartyLightSyncConfig> {
        val root = JSONObject(json)
        // Without a "data" object the root itself is treated as the payload, and the state and
        // config then fall back to that same object.
        val data = root.optJSONObject("data") ?: root
        val statePayload = data.optJSONObject("lightSync")
            ?: data.optJSONObject("state")
            ?: data
        val configPayload = data.optJSONObject("config") ?: data
        return parseLightSyncState(statePayload, roomId) to parseConfig(configPayload)
    }

    fun parseStreamEvent(event: PartyServerSentEvent, roomId: String): List<PartyLightSyncUpdate> {
        // Unparseable event data gives an empty list instead of throwing, whereas parseSnapshot
        // lets the JSONObject constructor's exception propagate.
        val root = runCatching { JSONObject(event.data) }.getOrNull() ?: return emptyList()
        val data = root.optJSONObject("data") ?: root
        val lightPayload = data.optJSONObject("lightSync") ?: data.optJSONObject("light")
        val configPayload = data.optJSONObject("config") ?: root.optJSONObject("config")
        // A missing event name becomes an empty string, which matches no name, so detection then
        // depends only on the payload keys.
        val eventName = event.event.orEmpty().trim().lowercase(Locale.ROOT)
        val updates = mutableListOf<PartyLightSyncUpdate>()
        // For example, an unnamed event with data {"colorHex":"#FF0000"} produces only a Light
        // update, while one that also has a "config" object produces Config first, then Light.
        if (
            eventName == "config" ||
            configPayload != null ||
            data.has("pollIntervalMs") ||
            data.has("pollInterval") ||
            data.has("fallbackPollIntervalMs") ||
            data.has("fallbackPollInterval")
        ) {
            updates += PartyLightSyncUpdate.Config(parseConfig(configPayload ?: data))
        }
        if (
            eventName == "light-sync" ||
            eventName == "lightsync" ||
            lightPayload != null ||
            data.has("colorHex") ||
            data.has("updatedAt")
        ) {
            updates += PartyLightSyncUpdate.Light(parseLightSyncState(lightPayload ?: data, roomId))
        }
        return updates
    }

    fun parseLightSyncState(item: JSONObject, roomId: String): PartyLightSyncState {
        // Blank or absent fields get defaults; ownerOnlyControl defaults to true and updatedAt to
        // an empty string, and the caller's roomId is used last.
        return PartyLightSyncState(
            mode = item.optNonBlankString("mode") ?: "房间灯光",
            colorHex = item.optNonBlankString("colorHex") ?: "#8B5CF6",
            scope = item.optNonBlankString("scope") ?: "all",
            ownerOnlyControl = item.optBoolean("ownerOnlyControl", true),
            updatedAt = item.optNonBlankString("updatedAt") ?: "",
            source = item.optNonBlankString("source") ?: "party",
            roomId = item.optNonBlankString("roomId")
                ?: item.optNonBlankString("roomID")
                ?: roomId,
        )
    }

    fun parseConfig(item: JSONObject): PartyLightSyncConfig {
        val pollInterval =
            item.optNullableInt("pollIntervalMs")
                ?: item.optNullableInt("pollInterval")
                ?: item.optNullableInt("fallbackPollIntervalMs")
                ?: item.optNullableInt("fallbackPollInterval")
                ?: item.optNullableInt("lightSyncPollIntervalMs")
                ?: PartyLightSyncConfig.DEFAULT_POLL_INTERVAL_MS
        // Clamping bounds the interval: 100 becomes 300, 60000 becomes 10000, and the default 1500
        // stays unchanged.
        return PartyLightSyncConfig(pollIntervalMs = pollInterval.coerceIn(300, 10_000))
    }

    private fun JSONObject.optNonBlankString(name: String): String? {
        // Blank values and the literal text "null" both count as absent, so either one falls
        // through to the caller's default.
        return optString(name, "").trim().takeIf { it.isNotEmpty() && it != "null" }
    }

    private fun JSONObject.optNullableInt(name: String): Int? {
        // A key holding JSON null returns null so the next fallback key is tried; a non-numeric
        // value gives optInt's 0, which parseConfig then raises to 300.
        return if (has(name) && !isNull(name)) optInt(name) else null
    }
}
