/*
 * Holds one integer state holder and passes it to studioLambda178 on each parameterless call,
 * adding no other input.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState

class StudioScreenKtLambda178(
    val indexState: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        studioLambda178(this.indexState)
    }
    companion object {
        fun create(indexState: MutableIntState): StudioScreenKtLambda178 = StudioScreenKtLambda178(indexState)
    }
}
