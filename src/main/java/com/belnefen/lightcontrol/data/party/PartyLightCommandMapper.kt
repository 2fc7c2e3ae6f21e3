/*
 * Turns a party light state into a plan carrying a BLE command, or no command plus a reason when
 * the source is not party. The mode text is matched by substring in a fixed order, so off beats
 * flash, breath and gradient, and an unmatched mode becomes a plain color. Every resulting command
 * uses the same fixed brightness, and effects use the same speed.
 */
package com.belnefen.lightcontrol.data.party

import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightRgbColor
import java.util.Locale

/**
 * 将 Party 来源的灯态映射为 BLE 灯光命令。
 */
object PartyLightCommandMapper {
    fun map(state: PartyLightSyncState): PartyLightCommandPlan {
        // Room, update time, color and mode joined with '|'. This signature is returned even for
        // ignored states.
        val signature = listOf(state.roomId, state.updatedAt, state.colorHex, state.mode).joinToString("|")
        if (!state.source.equals("party", ignoreCase = true)) {
            return PartyLightCommandPlan(
                signature = signature,
                command = null,
                reason = "忽略非 Party 来源灯态",
            )
        }
        val mode = state.mode.trim().lowercase(Locale.ROOT)
        val command =
            when {
                // Because this branch is tested first, a mode such as "flash-off" maps to TurnOff.
                mode.contains("off") || mode.contains("关闭") || mode.contains("熄灭") ->
                    LightCommand.TurnOff
                mode.contains("flash") || mode.contains("闪") || mode.contains("strobe") ->
                    LightCommand.SetEffect(
                        effectKey = "flash",
                        color = colorFromHex(state.colorHex),
                        brightness = PARTY_BRIGHTNESS,
                        speed = PARTY_SPEED,
                    )
                mode.contains("breath") || mode.contains("呼吸") ->
                    LightCommand.SetEffect(
                        effectKey = "breath",
                        color = colorFromHex(state.colorHex),
                        brightness = PARTY_BRIGHTNESS,
                        speed = PARTY_SPEED,
                    )
                mode.contains("gradient") || mode.contains("渐变") ->
                    LightCommand.SetEffect(
                        effectKey = "gradient",
                        color = colorFromHex(state.colorHex),
                        brightness = PARTY_BRIGHTNESS,
                        speed = PARTY_SPEED,
                    )
                else ->
                    LightCommand.SetColor(
                        color = colorFromHex(state.colorHex),
                        brightness = PARTY_BRIGHTNESS,
                    )
            }
        return PartyLightCommandPlan(
            signature = signature,
            command = command,
            reason = "已映射为 BLE 灯光命令",
        )
    }

    fun colorFromHex(hex: String): LightRgbColor {
        val normalized = hex.trim().removePrefix("#").let {
            // The short form doubles each digit, so "#f0a" becomes "ff00aa".
            if (it.length == 3) it.map { ch -> "$ch$ch" }.joinToString("") else it
        }
        // Any other length, or text that is not hex, falls back to DEFAULT_COLOR. For example,
        // "12345" yields the default.
        val value = if (normalized.length == 6) normalized.toIntOrNull(16) ?: DEFAULT_COLOR else DEFAULT_COLOR
        // Example: 0x8B5CF6 splits into red 0x8B, green 0x5C and blue 0xF6.
        return LightRgbColor(
            red = value shr 16 and 0xFF,
            green = value shr 8 and 0xFF,
            blue = value and 0xFF,
        )
    }

    private const val DEFAULT_COLOR = 0x8B5CF6
    private const val PARTY_BRIGHTNESS = 80
    private const val PARTY_SPEED = 52
}
