/*
 * Stores an int state, an image-list state, a ContentRepository, an Android Handler, a Context and
 * two further state holders, and calls loadContentImages with all seven whenever it is invoked
 * without arguments.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.data.content.ContentRepository

class BelnefenAppLambda142(
    val intState0: MutableIntState,
    val state1: MutableState<List<ContentImage>>,
    val repository: ContentRepository,
    val handler: Handler,
    val context: Context,
    val state5: MutableState<String>,
    val state6: MutableState<Long?>,
) : Function0<Unit> {
    /**
     * invoke runs on the caller's thread; the Handler is only handed on and is not used here.
     */
    override fun invoke() = loadContentImages(intState0,state1,repository,handler,context,state5,state6)

    companion object {
        fun create(
            intState0: MutableIntState,
            state1: MutableState<List<ContentImage>>,
            repository: ContentRepository,
            handler: Handler,
            context: Context,
            state5: MutableState<String>,
            state6: MutableState<Long?>,
        ): BelnefenAppLambda142 = BelnefenAppLambda142(intState0, state1, repository, handler, context, state5, state6)
    }
}
