/*
 * Adapts an eight-argument call into BelnefenAppBodies.lambda132. The four captured references
 * (auth repository, current user id state, SupportRepository and Handler) go first, followed by
 * the eight arguments exactly as received, and nothing is returned.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.support.SupportRepository

class BelnefenAppLambda132(
    val repository: DefaultAuthRepository,
    val currentUserId: MutableState<String>,
    val supportRepository: SupportRepository,
    val mainHandler: Handler
) : Function8<String?, String, String, String, String, String, String, Function1<String?, Unit>, Unit> {

    /**
     * Only text is nullable. The six other strings are non-null, and onAgreementUrlResolved is a
     * non-null callback whose argument may be null.
     */
    override fun invoke(
        text: String?,
        ownerName: String,
        ownerAddress: String,
        ownerCity: String,
        ownerIdNumber: String,
        companyPhone: String,
        companyAddress: String,
        onAgreementUrlResolved: Function1<String?, Unit>
    ) {
        BelnefenAppBodies.lambda132(
            this.repository,
            this.currentUserId,
            this.supportRepository,
            this.mainHandler,
            text,
            ownerName,
            ownerAddress,
            ownerCity,
            ownerIdNumber,
            companyPhone,
            companyAddress,
            onAgreementUrlResolved
        )
    }

    /**
     * create takes only the four captured references; the eight call arguments arrive later, with
     * each invoke.
     */
    companion object {
        @JvmStatic
        fun create(
            repository: DefaultAuthRepository,
            currentUserId: MutableState<String>,
            supportRepository: SupportRepository,
            mainHandler: Handler
        ): BelnefenAppLambda132 =
            BelnefenAppLambda132(repository, currentUserId, supportRepository, mainHandler)
    }
}
