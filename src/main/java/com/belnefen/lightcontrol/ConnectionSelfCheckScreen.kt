/*
 * Builds the connection self-check list as a LazyColumn. The Bluetooth state comes from the passed
 * State, and the microphone grant is checked directly on each composition. The fix actions call
 * back into the host: the permission launcher with runtimePermissions, startBleScan, or an intent
 * to the app's system settings page.
 */
package com.belnefen.lightcontrol

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.belnefen.lightcontrol.ble.BlePermissionStatus
import com.belnefen.lightcontrol.ui.screens.home.ConnectionSelfCheckItem

/**
 * The ConnectionSelfCheck screen: the permission rows (Bluetooth and microphone as the system
 * grants them) and the troubleshooting panel with its fix actions: ask for the permissions again,
 * scan again, open the app's system settings.
 */
@Composable
internal fun ConnectionSelfCheckScreen(
    blePermission: State<BlePermissionStatus>,
    scanStatus: String,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    runtimePermissions: Array<String>,
    startBleScan: () -> Unit,
    onBack: () -> Unit,
) {
    // The context is used both for the microphone check and to start the settings activity.
    val context = LocalContext.current
    fun granted(ok: Boolean) = if (ok) "已允许" else "未允许"
    // The check is not held in state, so a grant made in system settings shows only when the
    // screen next recomposes.
    val microphone = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    LazyColumn(
        Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { IosTopBar("连接自检", onBack) }
        // The photo picker and the unused camera need no grant.
        ConnectionSelfCheckItem(granted(blePermission.value == BlePermissionStatus.GRANTED), "按需", granted(microphone), "无需授权", "无需授权")
        // The troubleshooting panel shows the scan status it is given. The settings intent adds
        // FLAG_ACTIVITY_NEW_TASK so it can start from a non-activity context.
        item {
            ConnectionSelfCheckItem(
                scanStatus,
                onOpenSystemSettings = {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                },
                onRequestPermissions = { permissionLauncher.launch(runtimePermissions) },
                onStartScan = startBleScan,
            )
        }
    }
}
