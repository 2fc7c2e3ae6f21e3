/*
 * Cancels a prepared music import off the main thread, then clears the prepared selection and any
 * import error.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal suspend fun cancelPreparedMusic(
    transactions: StudioAudioTransactions,
    music: StudioPreparedMusic,
    preparedMusic: MutableState<StudioPreparedMusic?>,
    importFailure: MutableState<String?>
) {
    runInterruptible(Dispatchers.IO) { transactions.cancel(music) }
    // Both states are cleared only after cancel returns, so a throwing cancel leaves them as they
    // were.
    preparedMusic.value = null
    importFailure.value = null
}
