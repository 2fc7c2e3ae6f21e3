/*
 * Binds a BoxScope, a DeviceLocalStore and a Context into a one-argument function. The caller
 * supplies a String at call time, and invoke passes it to lambda15 after the three captured
 * values.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import com.belnefen.lightcontrol.devices.DeviceLocalStore

class BelnefenAppLambda15(
    val `$this_BelnefenApp`: BoxScope,
    val `$store`: DeviceLocalStore,
    val `$context`: Context
) : (String) -> Any? {
    override fun invoke(p1: String): Any? =
        lambda15(`$this_BelnefenApp`, `$store`, `$context`, p1)

    companion object {
        @JvmStatic
        fun create(
            `$this_BelnefenApp`: BoxScope,
            `$store`: DeviceLocalStore,
            `$context`: Context
        ): BelnefenAppLambda15 = BelnefenAppLambda15(`$this_BelnefenApp`, `$store`, `$context`)
    }
}
