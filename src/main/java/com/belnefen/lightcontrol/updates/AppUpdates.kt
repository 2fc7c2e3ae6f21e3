package com.belnefen.lightcontrol.updates

import android.content.Context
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
    val installedVersion = "${source.versionName}（${source.versionCode}）"

    companion object {
        @Volatile
        private var instance: AppUpdates? = null

        /**
         * Holding only applicationContext avoids keeping an Activity alive for the process
         * lifetime.
         */
        fun get(context: Context): AppUpdates = instance ?: synchronized(this) {
            instance ?: AppUpdates(context.applicationContext).also { instance = it }
        }
    }
}
