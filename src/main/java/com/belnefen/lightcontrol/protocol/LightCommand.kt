/*
 * Commands a caller can ask a light to carry out: turn off, or set colour, brightness, effect or
 * speed. Each one is passed to LightCommandEncoder.encode.
 */
package com.belnefen.lightcontrol.protocol

sealed interface LightCommand {
    data object TurnOff : LightCommand

    data class SetColor(
        val color: LightRgbColor,
        val brightness: Int = 100,
        val phoneFrame: Boolean = false
    ) : LightCommand

    data class SetBrightness(
        val brightness: Int,
        val staticColorHint: LightRgbColor? = null
    ) : LightCommand

    /**
     * If not given, an effect uses white at brightness 100 and speed 52.
     */
    data class SetEffect(
        val effectKey: String,
        val color: LightRgbColor = LightRgbColor(255, 255, 255),
        val brightness: Int = 100,
        val speed: Int = 52
    ) : LightCommand

    data class SetSpeed(val speed: Int) : LightCommand
}
