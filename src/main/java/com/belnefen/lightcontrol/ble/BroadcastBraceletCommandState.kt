/*
 * Keeps the last color and brightness for a broadcast-only bracelet and turns each command into an
 * advertising packet. Brightness updates reuse the stored color, and unsupported commands yield
 * null.
 */
package com.belnefen.lightcontrol.ble

import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightRgbColor
import kotlin.math.roundToInt

internal class BroadcastBraceletCommandState {
    private var color = LightRgbColor(255, 255, 255)
    private var brightness = 100

    fun packet(command: LightCommand): BroadcastBraceletPacket? {
        when (command) {
            is LightCommand.SetColor -> {
                color = command.color.clamped()
                brightness = command.brightness.coerceIn(0, 100)
            }

            is LightCommand.SetBrightness -> {
                brightness = command.brightness.coerceIn(0, 100)
            }

            // TurnOff leaves the stored color and brightness untouched, so a later SetBrightness
            // brings back the previous color.
            LightCommand.TurnOff -> return BroadcastBraceletProtocol.packetForOff()
            else -> return null
        }
        // The bracelet has no separate brightness, so the stored color is scaled instead.
        val scale = brightness / 100.0
        return BroadcastBraceletProtocol.packetForColor(
            LightRgbColor(
                red = (color.red * scale).roundToInt(),
                green = (color.green * scale).roundToInt(),
                blue = (color.blue * scale).roundToInt(),
            ),
        )
    }
}
