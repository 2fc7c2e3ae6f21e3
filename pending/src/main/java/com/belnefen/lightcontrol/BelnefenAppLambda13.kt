/*
 * Captures the support reply, support user id and support message states and passes them, in that
 * order, to BelnefenAppBodies.lambda13 when invoked.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenAppLambda13(
    val key9SupportReply: MutableState<String>,
    val key8SupportUserId: MutableState<String>,
    val key7SupportMessage: MutableState<String?>
) : () -> Unit {

    /**
     * Order matters because the first two are both MutableState<String>: swapping them compiles
     * but feeds the body the wrong state.
     */
    override fun invoke() {
        BelnefenAppBodies.lambda13(
            this.key9SupportReply,
            this.key8SupportUserId,
            this.key7SupportMessage
        )
    }

    companion object {
        @JvmStatic
        fun create(
            key9SupportReply: MutableState<String>,
            key8SupportUserId: MutableState<String>,
            key7SupportMessage: MutableState<String?>
        ): BelnefenAppLambda13 =
            BelnefenAppLambda13(
                key9SupportReply,
                key8SupportUserId,
                key7SupportMessage
            )
    }
}
