/*
 * Wraps the support message list state and the privacy flag state into a () -> Unit that hands
 * both to BelnefenAppBodies.lambda131 on each invoke, without reading either itself.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenAppLambda131(
    val key10SupportMessages: MutableState<List<DisplaySupportMessage>>,
    val key12SupportPrivacy: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        BelnefenAppBodies.lambda131(this.key10SupportMessages, this.key12SupportPrivacy)
    }

    companion object {
        @JvmStatic
        fun create(
            key10SupportMessages: MutableState<List<DisplaySupportMessage>>,
            key12SupportPrivacy: MutableState<Boolean>
        ): BelnefenAppLambda131 =
            BelnefenAppLambda131(key10SupportMessages, key12SupportPrivacy)
    }
}
