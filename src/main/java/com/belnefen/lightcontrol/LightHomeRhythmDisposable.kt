/*
 * Cleanup returned from a disposable effect, run when the effect leaves composition or restarts.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.DisposableEffectResult
import com.belnefen.lightcontrol.ui.screens.light.LightRhythmAudioEngine

internal class LightHomeRhythmDisposable(
    private val rhythmAudioEngine: LightRhythmAudioEngine,
    private val onTimerActionChange: (LightPendingTimerAction?) -> Unit,
) : DisposableEffectResult {

    override fun dispose() {
        rhythmAudioEngine.stop()
        // Passing null reports that no timer action is pending any more, after the engine has
        // stopped.
        onTimerActionChange(null)
    }

}
