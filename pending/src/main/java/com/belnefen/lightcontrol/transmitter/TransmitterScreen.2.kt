/*
 * Helpers for the transmitter screen that read and write state holders passed in by the caller,
 * start a BLE scan behind a permission check, and tear the session down on leaving. They also
 * drive the channel mask, profile and music actions, and frame the connection section in a card.
 * No state lives here: each action reads the current values at call time and writes results back
 * into the same holders. A scan clears old results, resets the error, stores whether the scan
 * started, and sets an error only if it did not.
 */
package com.belnefen.lightcontrol.transmitter

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnefen.lightcontrol.ble.BlePermissionChecker
import com.belnefen.lightcontrol.ble.BlePermissionStatus

// This file shows part of the transmitter screen's top-level helpers: reading and
// writing the screen's state holders, starting a scan, leaving the screen, the
// mask and profile actions, and the connection card layout.

internal fun readSnapshot(snapshot: State<TxSessionState>): TxSessionState {
    return snapshot.value
}

internal fun readBluetooth(bluetooth: State<TxBleSnapshot>): TxBleSnapshot {
    return bluetooth.value
}

private fun readLocalDevices(localDevices: State<List<TxLocalDevice>>): List<TxLocalDevice> {
    return localDevices.value
}

private fun readLocalStatus(localStatus: State<String>): String {
    return localStatus.value
}

internal fun setScanning(scanning: MutableState<Boolean>, value: Boolean) {
    scanning.value = value
}

internal fun readScanError(scanError: MutableState<String?>): String? {
    return scanError.value
}

private fun setScanError(scanError: MutableState<String?>, value: String?) {
    scanError.value = value
}

private fun readAddress(address: MutableState<String>): String {
    return address.value
}

private fun setAddress(address: MutableState<String>, value: String) {
    address.value = value
}

internal fun readScanning(scanning: MutableState<Boolean>): Boolean {
    return scanning.value
}

private fun readProfile(profile: MutableState<String>): String {
    return profile.value
}

private fun setProfile(profile: MutableState<String>, value: String) {
    profile.value = value
}

private fun readMask(mask: MutableIntState): Int {
    return mask.intValue
}

private fun setMask(mask: MutableIntState, value: Int) {
    mask.intValue = value
}

private fun readConfigDialog(configDialog: MutableState<Boolean>): Boolean {
    return configDialog.value
}

private fun setConfigDialog(configDialog: MutableState<Boolean>, value: Boolean) {
    configDialog.value = value
}

internal fun readRetainConnection(retainConnection: MutableState<Boolean>): Boolean {
    return retainConnection.value
}

private fun setRetainConnection(retainConnection: MutableState<Boolean>, value: Boolean) {
    retainConnection.value = value
}

private fun readShowWifi(showWifi: MutableState<Boolean>): Boolean {
    return showWifi.value
}

private fun setShowWifi(showWifi: MutableState<Boolean>, value: Boolean) {
    showWifi.value = value
}

/**
 * Discovered devices are cleared before scanning so the list holds only new results, and the error
 * is reset first so an earlier failure doesn't remain after a successful start.
 */
private fun scan(
    session: TxSession,
    onScan: () -> Boolean,
    scanError: MutableState<String?>,
    scanning: MutableState<Boolean>
) {
    session.ble.clearDiscovered()
    setScanError(scanError, null)
    // The scanning flag is set from onScan's result, so a false return leaves scanning off.
    setScanning(scanning, onScan())
    // The flag is read back instead of calling onScan again, so the scan is started once; when it
    // is false an error message is shown.
    if (!readScanning(scanning)) setScanError(scanError, "蓝牙扫描未启动，请检查蓝牙开关和权限")
}

internal fun startScan(
    context: Context,
    permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    session: TxSession,
    onScan: () -> Boolean,
    scanError: MutableState<String?>,
    scanning: MutableState<Boolean>
) {
    // Only a GRANTED status scans here; any other status launches the permission request and this
    // call starts no scan. API 31 and up asks for BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while
    // older versions ask for ACCESS_FINE_LOCATION.
    if (BlePermissionChecker.status(context) == BlePermissionStatus.GRANTED) scan(session, onScan, scanError, scanning)
    else permissions.launch(if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
}

private fun leave(
    session: TxSession,
    onStopScan: () -> Unit,
    discovery: TxDiscovery,
    onBack: () -> Unit
) {
    // The session is disconnected and both scanning and discovery are stopped before onBack, so
    // nothing started on this screen keeps running after leaving it.
    session.disconnect()
    onStopScan()
    discovery.stop()
    onBack()
}

// Flips one channel bit; the last remaining bit can't be cleared.
private fun toggleMaskBit(index: Int, mask: MutableIntState) {
    // For example, mask 0b0101 with index 2 gives 0b0001, but mask 0b0100 with index 2 gives 0, so
    // that bit is set back and the mask stays 0b0100.
    val next = readMask(mask) xor (1 shl index)
    setMask(mask, if (next == 0) 1 shl index else next)
}

private fun loadProfile(session: TxSession, profile: MutableState<String>) {
    // The configuration named by the current profile text is loaded into the session.
    session.loadConfiguration(readProfile(profile))
}

private fun openConfiguration(
    session: TxSession,
    configDialog: MutableState<Boolean>,
    profile: MutableState<String>
) {
    // The dialog flag is set before loading, and the configuration is then loaded for the profile
    // as it is at this moment.
    setConfigDialog(configDialog, true)
    session.loadConfiguration(readProfile(profile))
}

private fun useForMusic(
    session: TxSession,
    onUseForMusic: () -> Unit,
    profile: MutableState<String>,
    mask: MutableIntState,
    retainConnection: MutableState<Boolean>
) {
    // The current profile and mask are passed together, and retainConnection is set to true before
    // onUseForMusic runs.
    session.selectForMusic(readProfile(profile), readMask(mask))
    setRetainConnection(retainConnection, true)
    onUseForMusic()
}

/**
 * A full-width card with 28dp rounded corners on the surface color at 70% opacity; its content
 * goes in a column with 18dp padding and 14dp gaps, aligned to the start.
 */
@Composable
private fun TxConnectionCard(content: @Composable ColumnScope.() -> Unit) = Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(28.dp),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = .70f))
) {
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start, content = content)
}
