/*
 * Maps a preset title to a LightRhythmStripAlgorithmKind. An exact match on an entry's title wins,
 * then a fixed table of other titles is checked, and any unknown title falls back to PeakStrobe.
 */
package com.belnefen.lightcontrol.ui.screens.light

object LightRhythmStripAlgorithm {
    fun kindForTitle(title: String): LightRhythmStripAlgorithmKind =
        LightRhythmStripAlgorithmKind.entries.firstOrNull { it.title == title }
            ?: when (title) {
                "人声响应" -> LightRhythmStripAlgorithmKind.QuietBoost
                "低频律动" -> LightRhythmStripAlgorithmKind.BassKick
                "柔和呼吸" -> LightRhythmStripAlgorithmKind.BreathingBeat
                "渐变跟随" -> LightRhythmStripAlgorithmKind.ColorCycle
                "节拍闪烁" -> LightRhythmStripAlgorithmKind.PeakStrobe
                "鼓点爆闪" -> LightRhythmStripAlgorithmKind.BeatFlash
                else -> LightRhythmStripAlgorithmKind.PeakStrobe
            }

}
