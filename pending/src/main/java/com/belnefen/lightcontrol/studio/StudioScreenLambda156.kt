/*
 * No-argument callback over two state holders, a nullable String and a nullable list of names,
 * handed in that order to studioScreenLambda156 whenever it is invoked.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

class StudioScreenLambda156(
    val textState: MutableState<String?>,
    val namesState: MutableState<List<String>?>
) : Function0<Unit> {
    override fun invoke() {
      studioScreenLambda156(textState, namesState)
    }
    companion object {
        @JvmStatic
        fun create(textState: MutableState<String?>, namesState: MutableState<List<String>?>): StudioScreenLambda156 =
            StudioScreenLambda156(textState, namesState)
    }
}
