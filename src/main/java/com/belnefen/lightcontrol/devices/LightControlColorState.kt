/*
 * Tracks, per normalized device identity, the color last committed to each light, derived from
 * commands reported through accepted. forget removes an entry, and forDevice gives each observer a
 * flow of one device's entry that emits only when that entry changes.
 */
package com.belnefen.lightcontrol.devices

import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightRgbColor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class LightControlColorState {
    /**
     * Keyed by deviceIdentity, and each write assigns a new map so the flow emits.
     */
    private val colors = MutableStateFlow<Map<String, ControlColor>>(emptyMap())

    fun forDevice(address: String?): Flow<ControlColor?> =
        colors
            .map { map -> address?.let { map[deviceIdentity(it)] } }
            .distinctUntilChanged()

    fun forget(address: String) {
        colors.value = colors.value - deviceIdentity(address)
    }

    fun accepted(address: String, command: LightCommand) {
        val key = deviceIdentity(address)
        val current = colors.value[key]
        // A SetBrightness with neither a stored color nor a static hint yields null, and the
        // method then returns without writing.
        val next = when (command) {
            is LightCommand.SetColor -> ControlColor(
                rgb = command.color.rgb(),
                label = "已提交颜色",
                brightness = command.brightness,
            )
            is LightCommand.SetEffect -> ControlColor(
                rgb = command.color.rgb(),
                label = "灯效主色",
                brightness = command.brightness,
            )
            is LightCommand.SetBrightness -> current?.copy(brightness = command.brightness)
                ?: command.staticColorHint?.let {
                    ControlColor(
                        rgb = it.rgb(),
                        label = "已提交颜色",
                        brightness = command.brightness,
                    )
                }
            // Off is stored as black at zero brightness, so a later SetBrightness keeps black
            // until another color is set.
            LightCommand.TurnOff -> ControlColor(
                rgb = 0,
                label = "已提交关闭",
                brightness = 0,
            )
            is LightCommand.SetSpeed -> current
        } ?: return
        // Skipping equal values avoids a needless map copy.
        if (next != current) colors.value = colors.value + (key to next)
    }

    // Packs the clamped color as 0xRRGGBB.
    private fun LightRgbColor.rgb(): Int {
        // For example, red 255, green 128, blue 0 packs to 0xFF8000.
        val color = clamped()
        return (color.red shl 16) or (color.green shl 8) or color.blue
    }
}
