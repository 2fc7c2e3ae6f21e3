/*
 * Cleanup for a Compose DisposableEffect: on dispose it detaches the lifecycle observer when an
 * owner exists, stops the audio engine, cancels pending session work, then stops the session with
 * false.
 */
package com.belnefen.lightcontrol.transmitter

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.belnefen.lightcontrol.ui.screens.light.LightRhythmAudioEngine

class TxControlPanelDisposable(
    private val owner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
    private val engine: LightRhythmAudioEngine,
    private val session: TxSession,
) : DisposableEffectResult {
    override fun dispose() {
        owner?.lifecycle?.removeObserver(observer)
        engine.stop()
        session.cancelPending()
        session.stop(false)
    }
}
