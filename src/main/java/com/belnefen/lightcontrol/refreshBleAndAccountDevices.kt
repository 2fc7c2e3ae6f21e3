/*
 * Refreshes two device sources in one pass. It starts a BLE scan when permission is granted and
 * shows the outcome as a status text. Then, on the device management screen, it reloads the
 * account's cloud devices through refreshAccountCloudDevices. The two steps are independent, so a
 * missing BLE permission does not block the cloud refresh.
 */
package com.belnefen.lightcontrol

import android.os.Handler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.ble.BlePermissionStatus
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.account.AccountRepository

internal suspend fun refreshBleAndAccountDevices(bleController: NativeLightBleController, centerRoute: AppScreen, blePermissionStatus: MutableState<BlePermissionStatus>, bleScanStatus: MutableState<String>, accountCloudDeviceStatus: MutableState<String>, authRepository: DefaultAuthRepository, authSession: MutableState<AuthSessionSnapshot>, accountCloudDeviceCount: MutableIntState, accountCloudDevices: MutableState<List<AccountCloudDeviceItem>>, accountRepository: AccountRepository, mainHandler: Handler) {
    // Without GRANTED, no scan is attempted and bleScanStatus keeps whatever text it already had.
    if (blePermissionStatus.value == BlePermissionStatus.GRANTED) {
        // If startScan returns true the status reads 扫描中… (scanning); if it returns false it reads
        // 扫描未启动 (scan not started).
        bleScanStatus.value = if (bleController.startScan()) "扫描中…" else "扫描未启动"
    }
    // Skip the cloud refresh while a sync is already in progress
    if (centerRoute == AppScreen.DeviceManagement &&
        accountCloudDeviceStatus.value != "同步中"
    ) {
        // For example, DeviceManagement with status 同步中 skips this call, and any other route skips
        // it whatever the status is.
        refreshAccountCloudDevices(
            authRepository = authRepository,
            authSession = authSession,
            accountCloudDeviceStatus = accountCloudDeviceStatus,
            accountCloudDeviceCount = accountCloudDeviceCount,
            accountCloudDevices = accountCloudDevices,
            accountRepository = accountRepository,
            mainHandler = mainHandler
        )
    }
}
