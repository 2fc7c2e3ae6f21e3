/*
 * Captures the support user id state, a SupportRepository, a Handler and the catalog error state,
 * and each no-argument invoke forwards them in that order to BelnefenAppBodies.lambda122.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.data.support.SupportRepository

class BelnefenAppLambda122(
    val key8SupportUserId: MutableState<String>,
    val supportRepository: SupportRepository,
    val mainHandler: Handler,
    val key22SupportCatalogError: MutableState<String?>
) : Function0<Unit> {

    /**
     * Nothing is posted to the Handler here; it is only passed along, so invoke itself runs on the
     * caller's thread.
     */
    override fun invoke() {
        BelnefenAppBodies.lambda122(
            this.key8SupportUserId,
            this.supportRepository,
            this.mainHandler,
            this.key22SupportCatalogError
        )
    }

    companion object {
        @JvmStatic
        fun create(
            key8SupportUserId: MutableState<String>,
            supportRepository: SupportRepository,
            mainHandler: Handler,
            key22SupportCatalogError: MutableState<String?>
        ): BelnefenAppLambda122 =
            BelnefenAppLambda122(
                key8SupportUserId,
                supportRepository,
                mainHandler,
                key22SupportCatalogError
            )
    }
}
