/*
 * Holds the devices list state and passes that same holder to belnefenAppLambda63 each time invoke
 * runs.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class MainActivityBelnefenAppLambda63(
    val `$devices`: MutableState<List<String>>,
) : Function0<Unit> {
    override fun invoke() {
        belnefenAppLambda63(`$devices`)
    }

    companion object {
        @JvmStatic
        fun create(`$devices`: MutableState<List<String>>): MainActivityBelnefenAppLambda63 = MainActivityBelnefenAppLambda63(`$devices`)
    }
}
