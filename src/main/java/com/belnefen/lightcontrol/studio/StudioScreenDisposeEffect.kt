/*
 * Cleans up when the studio screen's disposable effect ends. It advances the edit revision,
 * detaches the lifecycle observer, unregisters the broadcast receiver, releases the transport and
 * queues a draft save of the transport's program.
 */
package com.belnefen.lightcontrol.studio

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class StudioScreenDisposeEffect(private val editRevision: StudioEditRevision, private val owner: LifecycleOwner?, private val observer: LifecycleEventObserver, private val context: Context, private val broadcastReceiver: BroadcastReceiver, private val transport: StudioTransport, private val store: StudioStore) : DisposableEffectResult {
    override fun dispose() {
        editRevision.advance()
        val lifecycle = owner?.lifecycle
        lifecycle?.removeObserver(observer)
        context.unregisterReceiver(broadcastReceiver)
        transport.release()
        // The program is read after release, and a null program skips the save.
        transport.program?.let { store.enqueueDraftSave(it) }
    }
}
