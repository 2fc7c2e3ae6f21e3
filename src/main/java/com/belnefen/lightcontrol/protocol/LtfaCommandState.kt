package com.belnefen.lightcontrol.protocol

import java.util.Locale

/**
 * Local source of truth for LTFA's coupled RGB/brightness output.
 *
 * LTFA sends brightness inside each RGB frame, so a brightness change is applied
 * to the last accepted color or effect.
 */
class LtfaCommandState(private val profile: LightProtocolProfile) {
    /**
     * A control template's type decides, compared trimmed and lowercase; the command key counts
     * only when no template exists.
     */
    private val applies =
        profile.controlTemplate?.let {
            it.type.trim().lowercase(Locale.ROOT) in setOf(
                "ltfa86_frame_crc32_v1",
                "sequence_crc32_v1",
            )
        } ?: (profile.commandKey == "ltfa86")

    private var accepted: LightCommand? = null

    fun resolve(command: LightCommand): LightCommand {
        // Non-LTFA profiles and non-brightness commands pass through unchanged.
        if (!applies || command !is LightCommand.SetBrightness) return command
        return when (val cached = accepted) {
            is LightCommand.SetColor -> cached.copy(brightness = command.brightness)
            is LightCommand.SetEffect -> cached.copy(brightness = command.brightness)
            // After a turn-off, a brightness change keeps the light off instead of relighting it.
            LightCommand.TurnOff -> LightCommand.TurnOff
            else -> command.staticColorHint?.let { LightCommand.SetColor(it, command.brightness) } ?: command
        }
    }

    /**
     * Only color, effect and turn-off are remembered, so a brightness change rebuilds one of them.
     */
    fun accepted(command: LightCommand) {
        if (applies && (command is LightCommand.SetColor || command is LightCommand.SetEffect || command == LightCommand.TurnOff)) {
            accepted = command
        }
    }
}
