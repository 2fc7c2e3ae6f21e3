/*
 * Builds the list of light effects the app can show and send, and decides which of them fit the
 * current targets. protocolDisplayEffects merges built-in presets with remote catalog entries.
 * availableLightEffects narrows that list to the active protocols and can append numbered A3
 * device modes. lightEffectCapabilityStatus and lightEffectModeForTargets turn the target state
 * into a status and a LightMode. isLightEffectAllowed and canSendLightEffect then use those
 * results as the final check before sending.
 */
package com.belnefen.lightcontrol

import com.belnefen.lightcontrol.protocol.LightMode
import com.belnefen.lightcontrol.protocol.LightProtocolCatalog
import com.belnefen.lightcontrol.protocol.RemoteLightEffectCatalogEntry

/**
 * Key set shared by the built-in presets that only the lumaband protocol supports.
 */
private val lumabandProtocols = setOf("lumaband")
/**
 * Only the "flash" and "gradient" presets carry this set, so they are the only built-ins that can
 * survive when several of these protocols are active together.
 */
private val commonProtocols = setOf("belnefen_ydp", "lumaband", "binmusic_md", "iag_emb", "ledble", "zengge", "lay", "broadcast_bracelet")

/**
 * Builds a Chinese numeral title; callers pass 1..100 or 0xFF. For example, 23 gives names[2] +
 * "十" + names[3], which is "灯效二十三". 10 gives "十" plus the empty names[0], so "灯效十".
 */
fun a3EffectTitle(mode: Int): String {
    if (mode == 0xFF) return "自动轮播"
    // Index 0 is empty so that exact tens such as 30 end with "十" and no trailing digit.
    val names = listOf("", "一", "二", "三", "四", "五", "六", "七", "八", "九")
    val value = when {
        mode == 100 -> "一百"
        mode < 10 -> names[mode]
        mode < 20 -> "十${names[mode % 10]}"
        else -> "${names[mode / 10]}十${names[mode % 10]}"
    }
    return "灯效$value"
}

fun protocolDisplayEffects(
    publicCatalog: LightProtocolCatalog?,
    advancedCatalog: LightProtocolCatalog?,
): List<LightEffectPreset> {
    // Public entries count only if they list "ltfa86"; every advanced entry is taken.
    val remote = ((publicCatalog?.effects.orEmpty().filter { "ltfa86" in it.protocolKeys }) + advancedCatalog?.effects.orEmpty())
        .filter {
            // Entries that are not operational or that have a blank title or kind are dropped
            // before conversion.
            it.status.isOperational &&
                it.title.isNotBlank() &&
                it.kind.isNotBlank()
        }
        .map {
            LightEffectPreset(
                title = it.title,
                kind = it.kind,
                visualKind = it.visualKind,
                category = if (it.requiresMulti) "多灯" else "单灯",
                requiresMulti = it.requiresMulti,
                protocolKeys = it.protocolKeys,
            )
        }
    // Any protocol key served by a remote entry is removed from the built-in presets.
    val replaced = remote.flatMap { it.protocolKeys }.toSet()
    // A built-in preset keeps its remaining keys or is dropped if none are left. If remote covers
    // "ltfa86", all nine effect-0x presets disappear. If remote covers "lumaband", "闪烁" stays with
    // its other seven keys. Built-ins come first in the result, remote entries last.
    return lightEffectPresets().mapNotNull { preset ->
        val keys = preset.protocolKeys - replaced
        preset.copy(protocolKeys = keys).takeIf { keys.isNotEmpty() }
    } + remote
}

fun lightEffectCapabilityStatus(
    broadcastEnabled: Boolean,
    activeProtocolKeys: Set<String>,
    reviewPreview: Boolean = false,
): LightEffectCapabilityStatus = when {
    // NoTarget is returned only when broadcast is off, preview is off and no protocol key is
    // active.
    broadcastEnabled -> LightEffectCapabilityStatus.Ready
    reviewPreview && activeProtocolKeys.isEmpty() -> LightEffectCapabilityStatus.Ready
    activeProtocolKeys.isEmpty() -> LightEffectCapabilityStatus.NoTarget
    else -> LightEffectCapabilityStatus.Ready
}

fun availableLightEffects(
    status: LightEffectCapabilityStatus,
    broadcastEnabled: Boolean,
    activeProtocolKeys: Set<String>,
    reviewPreview: Boolean = false,
    effects: List<LightEffectPreset> = lightEffectPresets(),
    hasA3: Boolean = false,
    allA3: Boolean = false,
): List<LightEffectPreset> {
    // A status that is not ready yields no effects, whatever the keys are.
    if (!status.isReady) return emptyList()
    // Works on a copy, so the caller's set is not changed.
    val protocolKeys = activeProtocolKeys.toMutableSet().apply {
        if (broadcastEnabled) add("broadcast_bracelet")
        // With no real target, review preview falls back to the lumaband catalog.
        if (isEmpty() && reviewPreview) add("lumaband")
    }
    if (protocolKeys.isEmpty()) return emptyList()
    // An effect must support every active key, not just one of them. With {lumaband, zengge}, only
    // "闪烁" and "渐变" pass. Broadcast adds broadcast_bracelet, which limits the built-ins to those
    // same two. hasA3 further keeps only the flash and gradient kinds.
    val common = effects.filter { effect ->
        protocolKeys.all { it in effect.protocolKeys } && (!hasA3 || effect.kind in setOf("flash", "gradient"))
    }
    // A3 modes are appended only when every target is A3 and broadcast is off.
    if (!allA3 || broadcastEnabled) return common
    // Adds 101 presets: modes 1 through 100 plus 255, which is the auto-cycle title. Each uses the
    // kind "a3-mode-N" and the merged key set.
    return common + (((1..100) + 255).map { mode ->
        LightEffectPreset(
            title = a3EffectTitle(mode),
            kind = "a3-mode-$mode",
            visualKind = "wave",
            category = "设备灯效",
            requiresMulti = false,
            protocolKeys = protocolKeys,
        )
    })
}

/**
 * Broadcast always forces SINGLE.
 */
fun lightEffectModeForTargets(
    broadcastEnabled: Boolean,
    activeLightModes: Set<LightMode>,
    reviewPreview: Boolean = false,
): LightMode? = when {
    // Otherwise a mode is returned only when all targets share one. Mixed or empty sets give null,
    // unless preview applies.
    broadcastEnabled -> LightMode.SINGLE
    reviewPreview && activeLightModes.isEmpty() -> LightMode.SWITCHABLE
    else -> activeLightModes.singleOrNull()
}

/**
 * structureKind is read only in the SWITCHABLE case, where "多灯" selects multi-light effects.
 */
fun isLightEffectAllowed(
    effect: LightEffectPreset,
    lightMode: LightMode?,
    structureKind: String,
): Boolean = when {
    // A3 device modes skip the single/multi check.
    effect.kind.startsWith("a3-mode-") -> true
    // A null mode, meaning mixed or unknown targets, is treated like SINGLE.
    lightMode == null || lightMode == LightMode.SINGLE -> !effect.requiresMulti
    lightMode == LightMode.SWITCHABLE && structureKind == "多灯" -> effect.requiresMulti
    lightMode == LightMode.SWITCHABLE -> !effect.requiresMulti
    lightMode == LightMode.MULTI -> effect.requiresMulti
    else -> throw NoWhenBranchMatchedException()
}

/**
 * Looks up the first preset in availableEffects whose kind matches. Some kinds repeat, such as
 * effect-16 and effect-46, so list order decides which preset's requiresMulti is checked. A kind
 * that is not found gives false.
 */
fun canSendLightEffect(
    kind: String,
    status: LightEffectCapabilityStatus,
    availableEffects: List<LightEffectPreset>,
    lightMode: LightMode?,
    structureKind: String,
): Boolean =
    status.isReady &&
        availableEffects.firstOrNull { it.kind == kind }?.let { effect ->
            isLightEffectAllowed(effect, lightMode, structureKind)
        } == true

/**
 * Each call builds a new list. Positional arguments follow the order title, kind, visualKind,
 * category, requiresMulti, protocolKeys.
 */
fun lightEffectPresets(): List<LightEffectPreset> = listOf(
    LightEffectPreset("黑场", "effect-00", "off", "单灯", false, setOf("ltfa86")),
    LightEffectPreset("常亮", "effect-01", "static", "单灯", false, setOf("ltfa86")),
    LightEffectPreset("随机", "effect-02", "random", "单灯", false, setOf("ltfa86")),
    LightEffectPreset("快闪", "effect-03", "flash", "单灯", false, setOf("ltfa86")),
    LightEffectPreset("眨眼", "effect-04", "flash", "单灯", false, setOf("ltfa86")),
    LightEffectPreset("呼吸", "effect-05", "breath", "单灯", false, setOf("ltfa86")),
    LightEffectPreset("聚会", "effect-06", "dynamic", "单灯", false, setOf("ltfa86")),
    LightEffectPreset("彩虹", "effect-07", "dynamic", "单灯", false, setOf("ltfa86")),
    LightEffectPreset("星空", "effect-08", "dynamic", "单灯", false, setOf("ltfa86")),
    LightEffectPreset("明日跃迁", "surface-sprint", "wave", "舞台", false, setOf("belnefen_ydp")),
    LightEffectPreset("冷焰粉心激光", "laser", "flash", "舞台", false, setOf("belnefen_ydp")),
    LightEffectPreset("激光呼吸", "laser-breath", "breath", "舞台", false, setOf("belnefen_ydp")),
    LightEffectPreset("明日光波", "chapter", "wave", "舞台", false, setOf("belnefen_ydp")),
    LightEffectPreset("心电蓄能", "cardio", "flash", "舞台", false, setOf("belnefen_ydp")),
    LightEffectPreset("遗世光谱", "spectrum", "gradient", "舞台", false, setOf("belnefen_ydp")),
    LightEffectPreset("罗曼微光", "romance", "breath", "氛围", false, setOf("belnefen_ydp")),
    LightEffectPreset("破晓信标", "dawn", "gradient", "氛围", false, setOf("belnefen_ydp")),
    LightEffectPreset("银河频率", "galaxy", "galaxy", "氛围", false, setOf("belnefen_ydp")),
    LightEffectPreset("声动光谱", "soundwave", "wave", "声控", false, setOf("belnefen_ydp")),
    LightEffectPreset("板载麦克风", "board-mic", "wave", "声控", false, setOf("belnefen_ydp")),
    LightEffectPreset("原厂六色色卡", "factory-palette", "gradient", "原版", false, setOf("belnefen_ydp")),
    LightEffectPreset("原厂白黄粉呼吸", "factory-fade", "breath", "原版", false, setOf("belnefen_ydp")),
    LightEffectPreset("原厂开机红光", "factory-boot", "flash", "原版", false, setOf("belnefen_ydp")),
    LightEffectPreset("暖星呼唤", "factory-signal", "flash", "原版", false, setOf("belnefen_ydp")),
    LightEffectPreset("原厂粉色信号呼吸", "factory-signal-breath", "breath", "原版", false, setOf("belnefen_ydp")),
    LightEffectPreset("呼吸", "effect-02", "breath", "单灯", false, lumabandProtocols),
    LightEffectPreset("柔光", "effect-18", "breath", "单灯", false, lumabandProtocols),
    LightEffectPreset("心跳", "effect-16", "breath", "单灯", false, lumabandProtocols),
    LightEffectPreset("脉冲", "effect-16", "flash", "单灯", false, lumabandProtocols),
    LightEffectPreset("闪烁", "flash", "flash", "单灯", false, commonProtocols),
    LightEffectPreset("爆闪", "effect-46", "flash", "单灯", false, lumabandProtocols),
    LightEffectPreset("渐变", "gradient", "gradient", "单灯", false, commonProtocols),
    LightEffectPreset("彩虹", "effect-03", "gradient", "单灯", false, lumabandProtocols),
    LightEffectPreset("霓虹", "effect-15", "gradient", "单灯", false, lumabandProtocols),
    LightEffectPreset("暖场", "effect-47", "breath", "单灯", false, lumabandProtocols),
    LightEffectPreset("应援", "effect-19", "flash", "单灯", false, lumabandProtocols),
    LightEffectPreset("副歌", "effect-34", "gradient", "单灯", false, lumabandProtocols),
    LightEffectPreset("安可", "effect-46", "flash", "单灯", false, lumabandProtocols),
    LightEffectPreset("低频", "effect-16", "flash", "单灯", false, lumabandProtocols),
    LightEffectPreset("鼓点", "effect-05", "flash", "单灯", false, lumabandProtocols),
    LightEffectPreset("拍手", "effect-17", "flash", "单灯", false, lumabandProtocols),
    LightEffectPreset("合唱", "effect-52", "wave", "多灯", true, lumabandProtocols),
    LightEffectPreset("灯海", "effect-43", "galaxy", "多灯", true, lumabandProtocols),
    LightEffectPreset("跳跃", "effect-59", "meteor", "多灯", true, lumabandProtocols),
    LightEffectPreset("电音", "effect-57", "wave", "多灯", true, lumabandProtocols),
    LightEffectPreset("流星", "effect-08", "meteor", "多灯", true, lumabandProtocols),
    LightEffectPreset("追光", "effect-56", "meteor", "多灯", true, lumabandProtocols),
    LightEffectPreset("星河", "effect-43", "galaxy", "多灯", true, lumabandProtocols),
    LightEffectPreset("波浪", "effect-27", "wave", "多灯", true, lumabandProtocols),
    LightEffectPreset("扫光", "effect-31", "wave", "多灯", true, lumabandProtocols),
    LightEffectPreset("雨滴", "effect-55", "meteor", "多灯", true, lumabandProtocols),
    LightEffectPreset("矩阵", "effect-59", "galaxy", "多灯", true, lumabandProtocols),
    LightEffectPreset("星爆", "effect-35", "galaxy", "多灯", true, lumabandProtocols),
    LightEffectPreset("队列", "effect-32", "wave", "多灯", true, lumabandProtocols),
    LightEffectPreset("环绕", "effect-56", "meteor", "多灯", true, lumabandProtocols),
)

/**
 * Returns the kind of the first preset with this title. Titles repeat, so "呼吸" gives "effect-05"
 * from the ltfa86 entry, not the lumaband "effect-02". Unmatched names fall back to fixed kinds,
 * and "gradient" is the default.
 */
fun effectKeyForName(name: String): String {
    val preset = lightEffectPresets().firstOrNull { it.title == name }
    return preset?.kind ?: when (name) {
        "节奏闪烁" -> "flash"
        "星河呼吸" -> "breath"
        else -> "gradient"
    }
}
