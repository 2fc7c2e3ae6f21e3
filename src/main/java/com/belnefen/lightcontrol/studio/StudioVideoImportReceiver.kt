/*
 * Forwards a nullable Uri to the studio screen's receiveImport together with the context and both
 * pending-import states captured at construction. It does the same forwarding as
 * StudioImportReceiver, and nothing here treats video differently.
 */
package com.belnefen.lightcontrol.studio

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class StudioVideoImportReceiver(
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
        // The Uri, null included, reaches receiveImport exactly as the caller supplied it.
        `StudioScreen$receiveImport`(
            context,
            pendingImportIdDelegate,
            pendingImportUriDelegate,
            p1
        )
    }
}
