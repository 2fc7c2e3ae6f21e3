package com.belnefen.lightcontrol.studio

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

/** Disposable effect that restores the activity's portrait orientation when we leave the
 * landscape editor for any reason other than a configuration change. */
private /* synthetic */ class OrientationRestoreEffect(private val wasEditing: Boolean, private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        if (wasEditing) {
            val act = activity
            // During a configuration change the recreated activity should keep landscape, so
            // portrait is not requested then.
            if (act == null || !act.isChangingConfigurations) {
                val current = activity
                // Only a landscape request (0) is switched to portrait (1); any other requested
                // orientation is left alone.
                if (current != null && current.requestedOrientation == 0) current.requestedOrientation = 1
            }
        }
    }
}
