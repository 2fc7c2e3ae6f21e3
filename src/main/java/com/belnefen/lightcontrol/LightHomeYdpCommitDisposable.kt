package com.belnefen.lightcontrol

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class LightHomeYdpCommitDisposable(private val ydpCommitJob: MutableState<Job?>) : DisposableEffectResult {

    // Cancels a pending YDP commit when the effect leaves composition.
    override fun dispose() {
        // The safe call skips cancellation when no job is pending; the cancelled job stays in the
        // state.
        ydpCommitJob.value?.cancel()
    }

}
