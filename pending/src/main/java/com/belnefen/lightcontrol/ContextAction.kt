/*
 * Wraps a Context in a no-argument function object whose invoke forwards it to
 * BelnefenAppContent.onContextAction and returns that result.
 */
package com.belnefen.lightcontrol

import android.content.Context

class ContextAction(
    @JvmField val context: Context,
) : () -> Any? {

    override fun invoke(): Any? {
        return BelnefenAppContent.onContextAction(context)
    }

    companion object {
        @JvmStatic
        fun create(context: Context): ContextAction {
            return ContextAction(context)
        }
    }
}
