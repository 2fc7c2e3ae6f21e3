/*
 * Frame brightness is the effect's brightness times level, rounded and clamped to 0..100, so 80 at
 * 0.5 gives 40.
 */
package com.belnefen.lightcontrol.protocol

import kotlin.math.roundToInt

fun phoneEffectFrame(effect: LightCommand.SetEffect, color: LightRgbColor, level: Double): LightCommand.SetColor =
    LightCommand.SetColor(color, (effect.brightness * level).roundToInt().coerceIn(0, 100))
