/*
 * Holds one light protocol profile: service and write UUIDs, identification rules, setup payloads,
 * write timing and transport options. Identification rules are resolved once at construction into
 * effectiveIdentifyRules, and serviceUuids defaults to a one-element list holding serviceUuid.
 */
package com.belnefen.lightcontrol.protocol

import java.util.UUID

/**
 * 灯具协议画像：服务与写特征 UUID、识别规则以及写入参数。
 */
data class LightProtocolProfile(
    val key: String,
    val commandKey: String,
    val label: String,
    val lightMode: LightMode,
    val serviceUuid: UUID,
    val serviceUuids: List<UUID> = listOf(serviceUuid),
    val writeCharacteristics: List<UUID>,
    val prefixes: List<String> = emptyList(),
    val contains: List<String> = emptyList(),
    val identifyRules: List<LightIdentifyRule> = emptyList(),
    val initPayloads: List<ByteArray> = emptyList(),
    val handshake: ByteArray? = null,
    val preferResponse: Boolean = false,
    val writeType: LightWriteType = LightWriteType.AUTO,
    val writeIntervalMs: Long = 70L,
    val readyDelayMs: Long = 0L,
    val transportCapabilities: LightTransportCapabilities = LightTransportCapabilities(),
    val controlTemplate: RemoteControlTemplate? = null,
    val actions: List<RemoteProtocolAction> = emptyList(),
    val rawDefaults: Map<String, String> = emptyMap(),
    val a3Identity: A3Identity? = null,
    val a3NeedsVerification: Boolean = false,
    val deviceNamePrefixAliases: List<String> = emptyList(),
    val notifyEnabled: Boolean = false,
    val advertisedManufacturerIds: List<ByteArray> = emptyList(),
    val notifyCharacteristicUuids: List<UUID> = emptyList(),
    val notifyCharacteristicUuid: UUID? = null,
    val a3Blocked: Boolean = false,
    val manufacturerKeywords: List<String> = emptyList(),
    val supportsEffects: Boolean = false,
) {
    // 未显式配置识别规则时，由名称前缀、名称包含与服务 UUID 推导
    val effectiveIdentifyRules: List<LightIdentifyRule> = identifyRules.ifEmpty {
        // Rules are added in a fixed order: name prefixes first, then name-contains rules, then
        // service UUIDs.
        buildList {
            prefixes.forEach { add(LightIdentifyRule("namePrefix", it)) }
            contains.forEach { add(LightIdentifyRule("nameContains", it)) }
            // Because serviceUuids defaults to listOf(serviceUuid), this adds at least one rule
            // unless it is set empty. For example, prefixes ["A"] with defaults gives two rules:
            // namePrefix "A", then serviceUuid with the UUID as a lowercase hyphenated string.
            serviceUuids.forEach { add(LightIdentifyRule("serviceUuid", it.toString())) }
        }
    }
}
