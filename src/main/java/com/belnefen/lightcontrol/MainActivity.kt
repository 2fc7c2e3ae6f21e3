/*
 * Hosts the Compose app and passes it two observable values: a review-screen name and the content
 * URI of a program shared into the app. Changing either value recomposes BelnefenApp. The program
 * URI survives activity recreation through saved state and is cleared when the app calls back.
 * Each onCreate also starts an automatic update check.
 */
package com.belnefen.lightcontrol

import android.content.ContentResolver
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.belnefen.lightcontrol.updates.AppUpdates

class MainActivity : ComponentActivity() {
    /**
     * An empty string means no review screen was requested.
     */
    private val reviewScreenState = mutableStateOf("")
    private val incomingProgramState = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        reviewScreenState.value = reviewScreenExtra(intent)
        // After recreation the saved value wins over the intent, so a program the app already
        // cleared is not delivered again from the original intent.
        incomingProgramState.value = if (savedInstanceState != null) {
            savedInstanceState.getString("incoming-program")
        } else {
            programUri(intent)
        }
        renderContent()
        AppUpdates.get(this).controller.check(manual = false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val screen = reviewScreenExtra(intent)
        // An empty extra keeps the current screen, and a new program URI replaces any earlier one.
        if (screen.isNotEmpty()) reviewScreenState.value = screen
        programUri(intent)?.let { incomingProgramState.value = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("incoming-program", incomingProgramState.value)
        super.onSaveInstanceState(outState)
    }
    private fun programUri(intent: Intent): String? {
        val uri = when (intent.action) {
            // On API 33 and above the typed overload is used; older versions fall back to the
            // deprecated one.
            Intent.ACTION_SEND -> if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            }
            Intent.ACTION_VIEW -> intent.data
            else -> null
        }?.takeIf { it.scheme == ContentResolver.SCHEME_CONTENT }
        return uri?.toString()
    }

    private fun renderContent() {
        setContent {
            BelnefenApp(
                reviewScreenState.value,
                incomingProgramState.value,
            ) { incomingProgramState.value = null }
        }
    }

    private fun reviewScreenExtra(intent: Intent): String {
        // Non-debuggable builds always return an empty string and ignore both extras.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return ""
        return intent.getStringExtra("review_screen")
            ?: intent.getStringExtra("belnefen_review_screen")
            ?: ""
    }
}
