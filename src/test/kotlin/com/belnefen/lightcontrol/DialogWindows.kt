package com.belnefen.lightcontrol

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import java.time.Duration
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric never draws a dialog's window, and Compose runs a pending layout in its view's draw
 * pass: once a dialog's text field takes focus (Robolectric starts out of touch mode, so Compose
 * focuses it as the dialog shows), that layout stays pending and Compose never idles. A test of such
 * a dialog turns the clock's auto-advance off and waits with this, which advances the clock, runs
 * the main looper and draws every window but the activity's, as a phone's frame would.
 */
fun ComposeTestRule.untilDrawn(scenario: ActivityScenario<MainActivity>, condition: () -> Boolean) {
    var activityWindow: View? = null
    scenario.onActivity { activityWindow = it.window.decorView }
    val canvas = Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val windows = WindowManagerGlobal.getInstance()
        windows.viewRootNames.map(windows::getRootView).filter { it != activityWindow }.forEach { it.draw(canvas) }
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
