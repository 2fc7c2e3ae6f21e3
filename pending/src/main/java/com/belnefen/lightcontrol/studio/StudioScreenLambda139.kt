/*
 * Adapts a transport and an Android Context into a no-argument callback whose invoke passes both,
 * unchanged, to studioScreenLambda139.
 */
package com.belnefen.lightcontrol.studio

import android.content.Context

class StudioScreenLambda139(
    val transport: StudioTransport,
    val context: Context
) : Function0<Unit> {
    override fun invoke() {
      studioScreenLambda139(transport, context)
    }
    companion object {
        @JvmStatic
        fun create(transport: StudioTransport, context: Context): StudioScreenLambda139 = StudioScreenLambda139(transport,
            context)
    }
}
