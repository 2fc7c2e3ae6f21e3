/*
 * Turns the support reply state into a () -> Unit that passes it to BelnefenAppBodies.lambda12 on
 * each invoke.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenAppLambda12(
    val key9SupportReply: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        BelnefenAppBodies.lambda12(this.key9SupportReply)
    }

    companion object {
        @JvmStatic
        fun create(key9SupportReply: MutableState<String>): BelnefenAppLambda12 =
            BelnefenAppLambda12(key9SupportReply)
    }
}
