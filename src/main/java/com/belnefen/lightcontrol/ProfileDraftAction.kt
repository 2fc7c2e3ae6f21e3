/*
 * Captures account and auth repositories, a Context, a Handler and several states, and acts as a
 * three-argument function taking a ProfileDraft and two one-argument callbacks. invoke appends
 * those call-time arguments after the captured values and returns the result of
 * BelnefenAppContent.onProfileDraftAction.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

class ProfileDraftAction(
    @JvmField val authRepository: DefaultAuthRepository,
    @JvmField val context: Context,
    @JvmField val state1: MutableState<*>,
    @JvmField val intState: MutableIntState,
    @JvmField val accountRepository: AccountRepository,
    @JvmField val handler: Handler,
    @JvmField val state2: MutableState<*>,
    @JvmField val state3: MutableState<*>,
    @JvmField val state4: MutableState<*>,
) : (ProfileDraft, Function1<*, *>, Function1<*, *>) -> Any? {

    /**
     * Both callbacks are star-projected Function1 values, so nothing here fixes what they take or
     * return, and this class never calls them itself but only passes them on after the draft.
     */
    override fun invoke(draft: ProfileDraft, firstCallback: Function1<*, *>, secondCallback: Function1<*, *>): Any? {
        return BelnefenAppContent.onProfileDraftAction(authRepository, context, state1, intState, accountRepository,
            handler, state2, state3, state4, draft, firstCallback, secondCallback)
    }

    companion object {
        @JvmStatic
        fun create(
            authRepository: DefaultAuthRepository,
            context: Context,
            state1: MutableState<*>,
            intState: MutableIntState,
            accountRepository: AccountRepository,
            handler: Handler,
            state2: MutableState<*>,
            state3: MutableState<*>,
            state4: MutableState<*>,
        ): ProfileDraftAction {
            return ProfileDraftAction(authRepository, context, state1, intState, accountRepository, handler, state2,
                state3, state4)
        }
    }
}
