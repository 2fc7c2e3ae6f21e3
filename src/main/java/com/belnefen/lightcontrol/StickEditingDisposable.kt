/*
 * When the owning effect leaves composition, this reports that stick editing has ended by passing
 * false.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.DisposableEffectResult

class StickEditingDisposable(
    private val onStickEditingChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onStickEditingChanged(false)
    }
}
