package com.belnefen.lightcontrol.protocol

/**
 * Phone-driven effects: the phone owns the temporal driver and each frame
 * is sent as a normal RGB command.
 */
class PhoneLightEffectState {
    var active: LightCommand.SetEffect? = null
        private set

    /**
     * No effect, or zero brightness, means no frames are streamed.
     */
    val shouldStream: Boolean get() = (active?.brightness ?: 0) > 0

    fun start(effect: LightCommand.SetEffect) { active = effect }

    fun stop() { active = null }

    /**
     * While an effect runs, brightness and speed edit the effect; other commands pass through
     * without stopping it.
     */
    fun resolve(command: LightCommand): LightCommand {
        val effect = active
        return when {
            effect != null && command is LightCommand.SetBrightness -> effect.copy(brightness = command.brightness)
            effect != null && command is LightCommand.SetSpeed -> effect.copy(speed = command.speed)
            else -> command
        }
    }
}
