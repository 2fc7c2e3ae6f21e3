/*
 * Turns the studio screen's receiveImport function into a one-argument callback of a nullable Uri.
 * It captures the context and the two pending-import states when built, so each call passes them
 * along with the Uri it is given.
 */
package com.belnefen.lightcontrol.studio

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class StudioImportReceiver(
    private val context: Context,
    private val pendingImportIdDelegate: MutableState<String?>,
    private val pendingImportUriDelegate: MutableState<String?>
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "receiveImport",
    "StudioScreen\$receiveImport(Landroid/content/Context;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroid/net/Uri;)V",
    0
), Function1<Uri?, Any?> {
    override fun invoke(p1: Uri?) {
        // A null Uri is forwarded unchanged rather than filtered here.
        `StudioScreen$receiveImport`(context, pendingImportIdDelegate, pendingImportUriDelegate, p1)
    }
}
