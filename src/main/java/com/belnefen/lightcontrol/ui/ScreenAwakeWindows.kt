/*
 * Reference-counts keep-screen-on requests per window, giving each window an Entry that holds its
 * owner set. The flag is added on every acquire. It is cleared only when the last owner releases
 * and the window did not have the flag before tracking began. Weak keys let entries vanish along
 * with collected windows.
 */
package com.belnefen.lightcontrol.ui

import android.view.Window
import android.view.WindowManager
import java.util.WeakHashMap

internal object ScreenAwakeWindows {
    private val windows = WeakHashMap<Window, Entry>()

    fun acquire(window: Window, owner: Any) {
        val entry = windows.getOrPut(window) {
            Entry(
                original = (window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0,
            )
        }
        entry.owners += owner
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun release(window: Window, owner: Any) {
        // Releasing a window that was never acquired does nothing.
        val entry = windows[window] ?: return
        entry.owners -= owner
        if (entry.owners.isEmpty()) {
            if (!entry.original) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            windows.remove(window)
        }
    }

    // original: whether the window already kept the screen on before the first acquire
    data class Entry(
        val original: Boolean,
        val owners: MutableSet<Any> = mutableSetOf(),
    )
}
