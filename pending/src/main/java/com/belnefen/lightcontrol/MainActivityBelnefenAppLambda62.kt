/*
 * Stores a session snapshot and a Context so that a later invoke can pass both to
 * belnefenAppLambda62.
 */
package com.belnefen.lightcontrol

import android.content.Context
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot

/**
 * The snapshot reference is fixed at construction and may be null. A null captured here reaches
 * the callee on every invoke.
 */
class MainActivityBelnefenAppLambda62(
    val `$qrConfirmPreregistrationSnapshot`: AuthSessionSnapshot?,
    val `$context`: Context,
) : Function0<Unit> {
    override fun invoke() {
        belnefenAppLambda62(`$qrConfirmPreregistrationSnapshot`, `$context`)
    }

    companion object {
        @JvmStatic
        fun create(`$qrConfirmPreregistrationSnapshot`: AuthSessionSnapshot?, `$context`: Context): MainActivityBelnefenAppLambda62 = MainActivityBelnefenAppLambda62(`$qrConfirmPreregistrationSnapshot`, `$context`)
    }
}
