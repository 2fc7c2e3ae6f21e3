/*
 * Reports whether the app may post notifications: below Android 13 (API 33) no runtime grant is
 * needed, otherwise the answer follows the POST_NOTIFICATIONS permission check.
 */
package com.belnefen.lightcontrol.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object NotificationPermissionChecker {
    fun status(context: Context): NotificationPermissionStatus =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) NotificationPermissionStatus.NOT_REQUIRED
        else if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) NotificationPermissionStatus.GRANTED
        else NotificationPermissionStatus.MISSING_POST_NOTIFICATIONS
}
