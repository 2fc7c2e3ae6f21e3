/*
 * Turns each BLE event into updates of shared Compose state: scan status, the discovered-device
 * list, connecting addresses, ready sessions, control targets, the active device and write-status
 * text. onBleEvent posts all of its work to mainHandler, so every mutation of these shared lists,
 * maps and states runs on that handler's thread, in the order the events arrived. A READY state
 * change moves a device from connecting to ready and adds it as a control target. It also records
 * the device in local history and the growth tracker. DISCONNECTED or FAILED undoes that, and may
 * choose a fallback active device and stop a running phone effect.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belnefen.lightcontrol.ble.LightBleConnectionState
import com.belnefen.lightcontrol.ble.LightBleDevice
import com.belnefen.lightcontrol.ble.LightBleEvent
import com.belnefen.lightcontrol.ble.LightBleEventListener
import com.belnefen.lightcontrol.data.account.DeviceGrowthTracker
import com.belnefen.lightcontrol.data.account.GrowthReadyDevice
import com.belnefen.lightcontrol.devices.DeviceLocalStore
import com.belnefen.lightcontrol.devices.LightControlColorState
import com.belnefen.lightcontrol.protocol.LightMode
import com.belnefen.lightcontrol.protocol.PhoneLightEffectState
import kotlinx.coroutines.Job

/**
 * Holds no state of its own; every collection and state it changes comes in through the
 * constructor.
 */
internal class BelnefenBleEventListener(
    private val mainHandler: Handler,
    private val discoveredDevices: SnapshotStateList<LightBleDevice>,
    private val readyA3Sessions: SnapshotStateMap<String, Long>,
    private val connectingDeviceAddresses: SnapshotStateList<String>,
    private val controlTargets: SnapshotStateList<DeviceControlTarget>,
    private val phoneEffectState: PhoneLightEffectState,
    private val deviceGrowthTracker: DeviceGrowthTracker,
    private val controlColorState: LightControlColorState,
    private val bleScanStatus: MutableState<String>,
    private val deviceLocalStore: DeviceLocalStore,
    private val discoveredDeviceName: MutableState<String>,
    private val a3ConnectionGeneration: MutableLongState,
    private val activeDeviceAddress: MutableState<String?>,
    private val activeDeviceName: MutableState<String>,
    private val isBleReady: MutableState<Boolean>,
    private val context: Context,
    private val lightControlStatus: MutableState<String>,
    private val phoneEffectJob: MutableState<Job?>,
    private val lastLightWriteStatus: MutableState<String>,
    private val bleWriteRevision: MutableLongState,
) : LightBleEventListener {

    /**
     * The event is only read inside the posted block, so the caller returns before any state
     * changes.
     */
    override fun onBleEvent(event: LightBleEvent) {
        mainHandler.post {
        when (event) {
            is LightBleEvent.ScanStopped -> {
                bleScanStatus.value = event.reason
            }

            is LightBleEvent.DeviceDiscovered -> {
                // A confirmation failure is swallowed by runCatching, so discovery still updates
                // the list and status.
                if (event.device.profile.a3Identity != null) {
                    runCatching { deviceLocalStore.confirmA3(event.device.address, event.device.displayName) }
                }
                discoveredDeviceName.value = deviceLocalStore.shownDeviceName(event.device)
                // Upsert keyed by address: rediscovering a device replaces its entry in place, so
                // the list never holds two entries for one address.
                val index = discoveredDevices.indexOfFirst { it.address == event.device.address }
                if (index >= 0) {
                    discoveredDevices[index] = event.device
                } else {
                    discoveredDevices.add(event.device)
                }
                bleScanStatus.value = "发现 ${deviceLocalStore.shownDeviceName(event.device)}"
            }

            is LightBleEvent.PermissionBlocked -> {
                bleScanStatus.value = "权限未允许：${event.status.name}"
            }

            is LightBleEvent.UnknownAdvertisement -> {
                bleScanStatus.value = "扫描中，未匹配灯棒协议"
            }

            is LightBleEvent.StateChanged -> {
                bleScanStatus.value = event.message ?: event.state.name
                // The generation only increases on the first READY for an address. For example,
                // with generation 4, READY for A sets it to 5 and stores A→5. A second READY for A
                // while it is still in the map changes nothing.
                if (event.state == LightBleConnectionState.READY && event.address !in readyA3Sessions) {
                    a3ConnectionGeneration.longValue += 1
                    readyA3Sessions[event.address] = a3ConnectionGeneration.longValue
                } else if (event.state in listOf(
                        LightBleConnectionState.CONNECTING,
                        LightBleConnectionState.DISCOVERING_SERVICES,
                        LightBleConnectionState.INITIALIZING,
                        LightBleConnectionState.DISCONNECTING,
                        LightBleConnectionState.DISCONNECTED,
                        LightBleConnectionState.FAILED,
                    )
                ) {
                    // Any non-ready state in this list drops the session, so the next READY for
                    // that address gets a new generation.
                    readyA3Sessions.remove(event.address)
                }
                // The list acts as a set: the contains check stops duplicates. DISCONNECTING falls
                // to the else branch and leaves the list unchanged.
                when (event.state) {
                    LightBleConnectionState.CONNECTING,
                    LightBleConnectionState.DISCOVERING_SERVICES,
                    LightBleConnectionState.INITIALIZING,
                    -> {
                        if (event.address !in connectingDeviceAddresses) {
                            connectingDeviceAddresses.add(event.address)
                        }
                    }

                    LightBleConnectionState.READY,
                    LightBleConnectionState.DISCONNECTED,
                    LightBleConnectionState.FAILED,
                    -> {
                        connectingDeviceAddresses.remove(event.address)
                    }

                    else -> Unit
                }
                if (event.state == LightBleConnectionState.READY) {
                    val readyDevice = discoveredDevices.firstOrNull { it.address == event.address }
                    activeDeviceAddress.value = event.address
                    // Uses the discovered device's shown name when the address is in the list;
                    // otherwise the current active name is kept.
                    activeDeviceName.value = readyDevice?.let { deviceLocalStore.shownDeviceName(it) } ?: activeDeviceName.value ?: event.address
                    // Keeps an existing target's selection and selects newly added ones. Devices
                    // missing from the discovered list get the "lumaband" key and SINGLE mode.
                    upsertControlTarget(
                        controlTargets = controlTargets,
                        discoveredDevices = discoveredDevices,
                        address = event.address,
                        displayName = readyDevice?.let { deviceLocalStore.shownDeviceName(it) } ?: activeDeviceName.value ?: event.address,
                        selected = controlTargets.firstOrNull { it.address == event.address }?.selected ?: true,
                        profileKey = readyDevice?.profile?.key ?: "lumaband",
                        lightMode = readyDevice?.profile?.lightMode ?: LightMode.SINGLE,
                    )
                    isBleReady.value = true
                    // A failed history save only shows a short toast; the connection is still
                    // treated as ready.
                    runCatching {
                        deviceLocalStore.connected(
                            address = event.address,
                            name = readyDevice?.displayName ?: activeDeviceName.value ?: event.address,
                            profile = readyDevice?.profile?.key ?: "lumaband",
                            verifiedA3 = readyDevice?.profile?.a3Identity != null,
                        )
                    }.onFailure { Toast.makeText(context, "设备已连接，但历史记录保存失败", Toast.LENGTH_SHORT).show() }
                    // The growth tracker is told only about devices present in the discovered
                    // list.
                    readyDevice?.let { device ->
                        deviceGrowthTracker.ready(
                            GrowthReadyDevice(
                                id = device.address,
                                name = device.displayName,
                                model = device.profile.label,
                                serial = device.address,
                                rssi = device.rssi,
                            ),
                        )
                    }
                    // Counted after the upsert, so the just-connected target is included if it is
                    // selected.
                    val selectedTargetCount = controlTargets.count { it.selected }
                    lightControlStatus.value = "已连接，可写入 $selectedTargetCount 个控制目标"
                } else if (event.state == LightBleConnectionState.DISCONNECTED || event.state == LightBleConnectionState.FAILED) {
                    // The phone effect is stopped only if the lost device was a selected control
                    // target; losing an unselected one leaves it running.
                    if (controlTargets.any { it.address == event.address && it.selected }) {
                        phoneEffectJob.value?.cancel()
                        phoneEffectJob.value = null
                        phoneEffectState.stop()
                    }
                    // Read before the target is removed, since removal would otherwise hide
                    // whether the active device was lost.
                    val replaceActive = activeDeviceAddress.value == event.address
                    deviceGrowthTracker.disconnected(event.address)
                    controlColorState.forget(event.address)
                    removeControlTarget(controlTargets, event.address)
                    if (replaceActive) {
                        // Prefers a selected target, then any target. With none left, the address
                        // becomes null and the name empty.
                        val fallback = controlTargets.firstOrNull { it.selected } ?: controlTargets.firstOrNull()
                        activeDeviceAddress.value = fallback?.address
                        activeDeviceName.value = fallback?.displayName.orEmpty()
                    }
                    // Stays true while any other control target remains connected.
                    isBleReady.value = controlTargets.isNotEmpty()
                    lightControlStatus.value = event.message ?: "连接未就绪"
                }
            }

            is LightBleEvent.WriteFailed -> {
                bleScanStatus.value = "写入失败：${event.reason}"
                lightControlStatus.value = "写入失败：${event.reason}"
                lastLightWriteStatus.value = "写入失败：${event.reason}"
                // Bumping the revision lets observers see a new outcome even when two failures
                // produce identical text.
                bleWriteRevision.longValue += 1
            }

            is LightBleEvent.WriteProgress -> {
                // A progress event for an address that is not a control target falls back to a
                // generic device label.
                val targetName = controlTargets.firstOrNull { it.address == event.address }?.displayName ?: "设备"
                lightControlStatus.value = "$targetName：${event.stage.message}"
                lastLightWriteStatus.value = lightControlStatus.value
                bleWriteRevision.longValue += 1
            }
        }
        }
    }

}
