/*
 * Home-screen helpers: one picks which remembered device to show, and the other resolves the image
 * for it. That image comes from the device record, or from the older single-image preference when
 * there is no record. The composable keeps that preference value in Compose state through a change
 * listener, so edits to it recompose the caller.
 */
@file:JvmName("DeviceLocalStoreKt")

package com.belnefen.lightcontrol.devices

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset

/**
 * With an active address, only that record is returned, or null if it is absent. Otherwise the
 * latest lastConnected wins, and an empty list gives null.
 */
fun displayedDevice(records: List<RememberedDevice>, activeAddress: String?): RememberedDevice? =
    if (activeAddress != null) records.firstOrNull { it.address == activeAddress }
    else records.maxByOrNull { it.lastConnected }

@Composable
fun rememberDeviceArtwork(record: RememberedDevice?): HomeBackgroundAsset? {
    val context = LocalContext.current
    val legacy = remember(context) { context.getSharedPreferences("belnefen_light_device_image", Context.MODE_PRIVATE) }
    var legacyUri by remember(legacy) { mutableStateOf(legacy.getString("device_image_uri", null)) }
    // The listener is removed when the composable leaves composition or the preferences instance
    // changes, so it never outlives its scope.
    DisposableEffect(legacy) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "device_image_uri") legacyUri = legacy.getString(key, null)
        }
        legacy.registerOnSharedPreferenceChangeListener(listener)
        onDispose { legacy.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return when {
        // A record without an avatar yields null; the older preference is used only when there is
        // no record at all.
        record != null -> record.avatarUri?.let {
            HomeBackgroundAsset(it, record.avatarZoom, record.avatarX, record.avatarY)
        }
        // Only the URI is passed, so zoom and offsets come from HomeBackgroundAsset's own
        // defaults.
        legacyUri != null -> HomeBackgroundAsset(legacyUri!!)
        else -> null
    }
}
