/*
 * Holds one process-wide AppUpdateController fed by AndroidAppUpdateSource. The controller runs on
 * a main-thread scope whose SupervisorJob keeps one failed child from cancelling the rest. get
 * creates the instance once. launchInstaller turns a file into a content URI and hands a view
 * intent to the caller's launcher.
 */
package com.belnefen.lightcontrol.updates

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Process-wide update workflow built on the application context. */
class AppUpdates private constructor(context: Context) {
    private val source = AndroidAppUpdateSource(context)
    val controller = AppUpdateController(
        source,
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    )
    /**
     * Computed once at construction.
     */
    val installedVersion = "${source.versionName}（${source.versionCode}）"

    companion object {
        @Volatile
        private var instance: AppUpdates? = null

        /**
         * Double-checked locking on the volatile field. The application context keeps the
         * singleton from holding an activity.
         */
        fun get(context: Context): AppUpdates = instance ?: synchronized(this) {
            instance ?: AppUpdates(context.applicationContext).also { instance = it }
        }

        /**
         * Hands a verified package to the system installer through AppUpdateFileProvider; false
         * when the installer can't be started.
         */
        fun launchInstaller(context: Context, apk: File, launch: (Intent) -> Unit): Boolean = try {
            // getUriForFile throws for a file outside the provider's configured paths. The catch
            // turns that into false.
            val uri = FileProvider.getUriForFile(context, "com.belnefen.lightcontrol.appupdates", apk)
            launch(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
            true
        } catch (_: Exception) {
            false
        }
    }
}
