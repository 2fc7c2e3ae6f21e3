/*
 * Three-argument callback taking two Ints and a String; invoke passes the captured nullable-String
 * state first, then the three arguments in the order received, to studioScreenLambda149.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

class StudioScreenLambda149(
    val textState: MutableState<String?>
) : Function3<Int, Int, String, Unit> {
    override fun invoke(
        first: Int,
        second: Int,
        text: String
    ) {
      studioScreenLambda149(textState, first, second, text)
    }
    companion object {
        @JvmStatic
        fun create(textState: MutableState<String?>): StudioScreenLambda149 = StudioScreenLambda149(textState)
    }
}
