/*
 * Keeps the light screen's connected targets, selection and writes in step with Bluetooth and the
 * bracelet broadcast, working only on the Compose states and controllers the caller passes in.
 * Connected lights enter controlTargets through upsertControlTarget, and the user toggles them
 * with BelnefenApp$selectMultiControlTarget. Every command then goes through
 * dispatchLightCommandToControlTargets to the selected targets. Broadcast mode, held in
 * braceletBroadcastModeEnabled, changes most paths: no candidates or A3 controls are offered,
 * selection is refused, and an effect is streamed to the bracelets frame by frame from a
 * coroutine. phoneEffectJob and phoneEffectState are shared by these paths, and those that start a
 * broadcast or an effect cancel any running job first.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.ble.BlePermissionStatus
import com.belnefen.lightcontrol.ble.LightBleDevice
import com.belnefen.lightcontrol.ble.NativeBraceletBroadcastController
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.party.PartyQuota
import com.belnefen.lightcontrol.data.party.PartyRepository
import com.belnefen.lightcontrol.devices.DeviceLocalStore
import com.belnefen.lightcontrol.devices.LightControlColorState
import com.belnefen.lightcontrol.permissions.NotificationPermissionStatus
import com.belnefen.lightcontrol.protocol.A3DeviceDetails
import com.belnefen.lightcontrol.protocol.A3Status
import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightMode
import com.belnefen.lightcontrol.protocol.LightProtocolCatalog
import com.belnefen.lightcontrol.protocol.LightRgbColor
import com.belnefen.lightcontrol.protocol.PhoneLightEffectState
import com.belnefen.lightcontrol.protocol.phoneEffectFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// BelnefenApp's light-control jobs: the scan, the targets, the writes and the bracelet broadcast,
// working on the states the root holds for the light screen.

/** The name a light is shown under: its remembered name, else the name it advertises. */
internal fun DeviceLocalStore.shownDeviceName(device: LightBleDevice): String =
    records.value.firstOrNull { it.address == device.address }?.displayName ?: device.displayName

/** Adds a connected light to the control targets, or updates the one already there. */
internal fun upsertControlTarget(
    controlTargets: SnapshotStateList<DeviceControlTarget>,
    discoveredDevices: SnapshotStateList<LightBleDevice>,
    address: String,
    displayName: String,
    selected: Boolean,
    profileKey: String,
    lightMode: LightMode,
) {
    // isA3 is worked out again on every upsert from the scan list, so a light that is no longer in
    // discoveredDevices is stored as not A3 even if it was before.
    val target = DeviceControlTarget(
        address, displayName, selected, profileKey, lightMode,
        isA3 = discoveredDevices.firstOrNull { it.address == address }?.profile?.a3Identity != null,
    )
    // Replacing in place keeps the list order and leaves at most one target per address when the
    // list started without duplicates.
    val index = controlTargets.indexOfFirst { it.address == address }
    if (index >= 0) controlTargets[index] = target else controlTargets.add(target)
}

/**
 * Removing an absent address does nothing. The active device states are not touched here, so a
 * caller that removes the active light must update them itself.
 */
internal fun removeControlTarget(controlTargets: SnapshotStateList<DeviceControlTarget>, address: String) {
    controlTargets.removeAll { it.address == address }
}

/** Scans for lights, and asks every connected A3 target for its state again. */
internal fun refreshA3Targets(controlTargets: SnapshotStateList<DeviceControlTarget>, bleController: NativeLightBleController) {
    // The scan starts before the A3 refreshes. filter copies the targets first, so a change to
    // controlTargets during the loop does not affect which addresses are refreshed.
    bleController.startScan()
    controlTargets.filter { it.isA3 }.forEach { bleController.refreshA3(it.address) }
}

/**
 * The lights the user can add to or take from the control: the connected targets, then every
 * other light the scan found. None while the bracelet broadcast drives the output.
 */
internal fun multiControlCandidates(
    controlTargets: SnapshotStateList<DeviceControlTarget>,
    connectingDeviceAddresses: SnapshotStateList<String>,
    discoveredDevices: SnapshotStateList<LightBleDevice>,
    braceletBroadcastModeEnabledDelegate: MutableState<Boolean>,
): List<A3MultiTarget> {
    // Broadcast mode offers nothing to pick, which matches BelnefenApp$selectMultiControlTarget
    // refusing every choice in that mode.
    if (braceletBroadcastModeEnabledDelegate.value) return emptyList()
    // Connected targets come first, in controlTargets order, whether selected or not.
    val connected = controlTargets.map { A3MultiTarget(it.address, it.displayName) }
    // Scanned lights already in controlTargets are dropped so no address is offered twice. A light
    // still in connectingDeviceAddresses keeps its place but gets a suffix appended to its name.
    val found = discoveredDevices.filter { device -> controlTargets.none { it.address == device.address } }.map {
        A3MultiTarget(it.address, if (it.address in connectingDeviceAddresses) "${it.displayName}（连接中）" else it.displayName)
    }
    return connected + found
}

/** The A3 controls of one connected A3 light, or null when the address is no ready A3 target. */
internal fun a3Ui(
    controlTargets: SnapshotStateList<DeviceControlTarget>,
    readyA3Sessions: SnapshotStateMap<String, Long>,
    discoveredDevices: SnapshotStateList<LightBleDevice>,
    braceletBroadcastModeEnabled: MutableState<Boolean>,
    a3States: State<Map<String, A3Status>>,
    a3Details: State<Map<String, A3DeviceDetails>>,
    bleController: NativeLightBleController,
    lightControlStatus: MutableState<String>,
    address: String?,
): A3UiControl? {
    // Broadcast mode hides the A3 controls entirely, just as it hides the candidates.
    if (address == null || braceletBroadcastModeEnabled.value) return null
    // The target must be connected and marked A3, but it need not be selected.
    val target = controlTargets.firstOrNull { it.address == address && it.isA3 } ?: return null
    // Without a ready session token there are no controls, even for a connected A3 target.
    val token = readyA3Sessions[address] ?: return null
    // The lambdas capture address and the target as found now, so a later rename is not seen by
    // the failure message in send. Missing details fall back to an empty A3DeviceDetails while
    // status may stay null.
    return A3UiControl(
        address = address,
        name = target.displayName,
        status = a3States.value[address],
        identity = discoveredDevices.firstOrNull { it.address == address }?.profile?.a3Identity,
        details = a3Details.value[address] ?: A3DeviceDetails(),
        sessionToken = token,
        send = { operation ->
            bleController.writeA3(address, operation).also { sent ->
                if (!sent) lightControlStatus.value = "${target.displayName}：设置未发送"
            }
        },
        refresh = { bleController.refreshA3(address) },
        read = { query -> bleController.refreshA3(address, query) },
        beginPhone = { bleController.beginPhoneOutput(listOf(address)) },
    )
}

/**
 * BelnefenApp's selectMultiControlTarget: a connected light is taken into or out of the control
 * (the last selected one stays); a found light is connected. True when the choice took effect.
 */
internal fun `BelnefenApp$selectMultiControlTarget`(
    readyA3Sessions: SnapshotStateMap<String, Long>,
    controlTargets: SnapshotStateList<DeviceControlTarget>,
    connectingDeviceAddresses: SnapshotStateList<String>,
    discoveredDevices: SnapshotStateList<LightBleDevice>,
    braceletBroadcastModeEnabledDelegate: MutableState<Boolean>,
    activeDeviceAddressDelegate: MutableState<String?>,
    activeDeviceNameDelegate: MutableState<String>,
    a3StatesDelegate: State<Map<String, A3Status>>,
    a3DetailsDelegate: State<Map<String, A3DeviceDetails>>,
    bleController: NativeLightBleController,
    lightControlStatusDelegate: MutableState<String>,
    address: String,
): Boolean {
    // While broadcasting, the bracelets take all output, so no light is selected or connected from
    // here.
    if (braceletBroadcastModeEnabledDelegate.value) {
        lightControlStatusDelegate.value = "广播控制中，无需选择设备"
        return false
    }
    // A connected address is toggled in place. Only an address not yet connected reaches the
    // connect path below.
    val index = controlTargets.indexOfFirst { it.address == address }
    if (index >= 0) {
        val target = controlTargets[index]
        // The last selected target cannot be dropped. With two selected, deselecting one succeeds;
        // deselecting the remaining one is then refused.
        if (target.selected && controlTargets.count { it.selected } == 1) {
            lightControlStatusDelegate.value = "至少保留一个控制目标"
            return false
        }
        // target still holds the value from before this toggle, so the checks below read
        // !target.selected as "has just been selected".
        controlTargets[index] = target.copy(selected = !target.selected)
        // A light that has just been selected becomes the active device.
        if (!target.selected) {
            activeDeviceAddressDelegate.value = address
            activeDeviceNameDelegate.value = target.displayName
            // An A3 light that has not answered yet is asked for its state and details.
            if (target.isA3 && address in readyA3Sessions &&
                (address !in a3StatesDelegate.value || address !in a3DetailsDelegate.value)
            ) bleController.refreshA3(address)
        } else if (activeDeviceAddressDelegate.value == address) {
            // Only reached when the active light was deselected. The guard above left at least one
            // selected target, so next is found here and the orEmpty fallback is not hit on this
            // path.
            val next = controlTargets.firstOrNull { it.selected }
            activeDeviceAddressDelegate.value = next?.address
            activeDeviceNameDelegate.value = next?.displayName.orEmpty()
        }
        // The count is taken after the toggle, so it already includes this change.
        lightControlStatusDelegate.value = "已选择 ${controlTargets.count { it.selected }} 个控制目标"
        return true
    }
    // Only scanned lights can be connected, and an unknown address is reported and refused.
    val device = discoveredDevices.firstOrNull { it.address == address } ?: run {
        lightControlStatusDelegate.value = "未发现该设备，请重新扫描"
        return false
    }
    // A second connect is not started while one is pending for the same address.
    if (address in connectingDeviceAddresses) {
        lightControlStatusDelegate.value = "${device.displayName} 正在连接"
        return false
    }
    // The result only tells whether connect started. No target is added here, so the light is not
    // in controlTargets yet when this returns true.
    val started = bleController.connect(address)
    lightControlStatusDelegate.value = if (started) "正在连接 ${device.displayName}" else "${device.displayName} 连接失败"
    return started
}

/** Hands the selected lights' output to the phone (A3 lights stop their own programs). */
internal fun beginPhoneOutput(
    controlTargets: SnapshotStateList<DeviceControlTarget>,
    bleController: NativeLightBleController,
    phoneOutputTargets: MutableState<Set<String>>,
    braceletBroadcastModeEnabled: MutableState<Boolean>,
    phoneOutputBroadcast: MutableState<Boolean>,
) {
    // Only selected targets are handed over, and the set makes each address count once.
    val addresses = controlTargets.filter { it.selected }.map { it.address }.toSet()
    bleController.beginPhoneOutput(addresses)
    // Recorded so later writes to these lights go out as phone output and stopPhoneControlledLight
    // can hand them back.
    phoneOutputTargets.value = addresses
    // Remembers whether broadcast mode was on when phone output began.
    phoneOutputBroadcast.value = braceletBroadcastModeEnabled.value
}

/** Gives the lights that phone output took over back to their own programs (beginPhoneOutput undone). */
internal fun stopPhoneControlledLight(
    controlTargets: SnapshotStateList<DeviceControlTarget>,
    bleController: NativeLightBleController,
    phoneOutputTargets: MutableState<Set<String>>,
    phoneOutputBroadcast: MutableState<Boolean>,
) {
    (phoneOutputTargets.value + controlTargets.filter { it.selected }.map { it.address }).forEach(bleController::endPhoneOutput)
    // The phone output for every recorded and currently selected address was ended just above,
    // once per address because a set plus a list gives a set. Only now are the records cleared.
    phoneOutputTargets.value = emptySet()
    phoneOutputBroadcast.value = false
}

/**
 * Sends one command to every selected light and, in broadcast mode, to the bracelets. A running
 * phone effect takes brightness and speed changes; any other command ends it. Each light that
 * accepted the write keeps its colour in controlColorState. [phoneFrame] sends the command as
 * the phone's output to every light, not only to those in phone output.
 */
internal fun dispatchLightCommandToControlTargets(
    controlTargets: SnapshotStateList<DeviceControlTarget>,
    phoneEffectState: PhoneLightEffectState,
    braceletBroadcastController: NativeBraceletBroadcastController,
    braceletBroadcastModeEnabledDelegate: MutableState<Boolean>,
    phoneEffectJobDelegate: MutableState<Job?>,
    phoneOutputTargetsDelegate: MutableState<Set<String>>,
    phoneOutputBroadcastDelegate: MutableState<Boolean>,
    bleController: NativeLightBleController,
    lightControlColorStateDelegate: LightControlColorState,
    command: LightCommand,
    phoneFrame: Boolean = false,
): LightWriteDispatchResult {
    // While a phone effect runs, resolve may turn the command into another instance, and that
    // resolved command is what every light and the bracelets receive.
    val resolved = phoneEffectState.resolve(command)
    // The effect is kept only when resolve returned a different instance, or for speed and
    // brightness changes. Any other command that came back unchanged cancels the streaming job and
    // stops the effect state.
    if (resolved === command && command !is LightCommand.SetSpeed && command !is LightCommand.SetBrightness) {
        phoneEffectJobDelegate.value?.cancel()
        phoneEffectJobDelegate.value = null
        phoneEffectState.stop()
    }
    // Taken once, so a selection change during the writes does not alter the counts in the result.
    val targets = controlTargets.filter { it.selected }
    val broadcast = braceletBroadcastModeEnabledDelegate.value
    var sent = 0
    // The write's last argument is true for a phone frame or for a light in phone output. Only
    // lights that accepted the write have their colour recorded, and each one adds to sent.
    targets.forEach { target ->
        if (bleController.write(target.address, resolved, phoneFrame || target.address in phoneOutputTargetsDelegate.value)) {
            sent += 1
            lightControlColorStateDelegate.accepted(target.address, resolved)
        }
    }
    // An effect is streamed to the bracelets by the light screen (sendLightCommandToControlTargets).
    val broadcastSent = broadcast && (resolved is LightCommand.SetEffect || braceletBroadcastController.send(resolved))
    // With 3 selected and 2 sent, the result is sentTargets 2 and failedTargets 1, the partial
    // message, and success false.
    return LightWriteDispatchResult(
        selectedTargets = targets.size,
        sentTargets = sent,
        failedTargets = targets.size - sent,
        message = when {
            // With no selected lights, success depends only on the broadcast, and a SetEffect
            // counts as broadcast without being sent.
            targets.isEmpty() && broadcast -> if (broadcastSent) "已通过广播下发" else "广播下发失败"
            targets.isEmpty() -> "没有选中的控制目标"
            // When every light took the write, success holds even if the broadcast failed; a
            // failed broadcast only drops the message's suffix.
            sent == targets.size -> "已下发到 $sent 个设备" + if (broadcastSent) "，并已广播" else ""
            else -> "已下发 $sent/${targets.size} 个设备，${targets.size - sent} 个失败"
        },
        success = (targets.isNotEmpty() && sent == targets.size) || (targets.isEmpty() && broadcastSent),
    )
}

/**
 * The light screen's send: dispatchLightCommandToControlTargets, with a phone effect streamed to
 * the bracelets as colour frames in broadcast mode, and the result's message shown.
 */
internal fun sendLightCommandToControlTargets(
    phoneEffectState: PhoneLightEffectState,
    controlTargets: SnapshotStateList<DeviceControlTarget>,
    colorScheme: ColorScheme,
    runtimeTheme: BelnefenRuntimeTheme,
    phoneEffectScope: CoroutineScope,
    braceletBroadcastModeEnabledDelegate: MutableState<Boolean>,
    phoneEffectJobDelegate: MutableState<Job?>,
    bleController: NativeLightBleController,
    phoneOutputTargetsDelegate: MutableState<Set<String>>,
    phoneOutputBroadcastDelegate: MutableState<Boolean>,
    braceletBroadcastController: NativeBraceletBroadcastController,
    lightControlColorStateDelegate: LightControlColorState,
    lightControlStatusDelegate: MutableState<String>,
    lastLightWriteStatusDelegate: MutableState<String>,
    command: LightCommand,
): Boolean {
    // Resolved before dispatch runs, which may stop the effect state. It is only used below to
    // decide whether to stream.
    val resolved = phoneEffectState.resolve(command)
    // phoneFrame keeps its default false, so only lights already in phone output get the phone
    // flag.
    val result = dispatchLightCommandToControlTargets(
        controlTargets, phoneEffectState, braceletBroadcastController, braceletBroadcastModeEnabledDelegate,
        phoneEffectJobDelegate, phoneOutputTargetsDelegate, phoneOutputBroadcastDelegate, bleController,
        lightControlColorStateDelegate, command,
    )
    // The bracelets show no effects of their own: the phone streams the effect as colour frames.
    if (braceletBroadcastModeEnabledDelegate.value && resolved is LightCommand.SetEffect) {
        // Any earlier streaming loop is cancelled so only one loop sends frames.
        phoneEffectJobDelegate.value?.cancel()
        // The loop below reads active and shouldStream from this state, so it must start before
        // launch.
        phoneEffectState.start(resolved)
        phoneEffectJobDelegate.value = phoneEffectScope.launch {
            // The elapsed time, and so the effect's phase, counts from the moment this loop
            // starts.
            val startedAt = SystemClock.elapsedRealtime()
            // The loop ends on cancel, when the state stops streaming, or when no effect is
            // active.
            while (isActive && phoneEffectState.shouldStream) {
                // active is read again each frame, so a new effect the state takes while streaming
                // shows from the next frame.
                val effect = phoneEffectState.active ?: break
                val level = phoneEffectLevel(effect, SystemClock.elapsedRealtime() - startedAt)
                braceletBroadcastController.send(phoneEffectFrame(effect, effect.color, level))
                // One frame per PHONE_EFFECT_FRAME_MS, about ten frames a second.
                delay(PHONE_EFFECT_FRAME_MS)
            }
        }
    }
    // The light screen and the last write status both show the same message. Streaming does not
    // change the success returned.
    lightControlStatusDelegate.value = result.message
    lastLightWriteStatusDelegate.value = result.message
    return result.success
}

/**
 * Starts the bracelet broadcast with a colour or an effect; without the Bluetooth permissions it
 * asks for them first and starts nothing.
 */
internal fun requestBraceletBroadcastStart(
    phoneEffectState: PhoneLightEffectState,
    braceletBroadcastController: NativeBraceletBroadcastController?,
    runtimePermissions: Array<String>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    phoneEffectJobDelegate: MutableState<Job?>,
    braceletBroadcastModeEnabledDelegate: MutableState<Boolean>,
    braceletBroadcastStatusDelegate: MutableState<String>,
    color: LightRgbColor,
    effect: LightEffectPreset?,
    brightness: Int,
) {
    // Without a broadcast controller, only the status changes.
    val controller = braceletBroadcastController ?: run {
        braceletBroadcastStatusDelegate.value = "本机不支持 BLE 广播"
        return
    }
    // Without permission, the request is launched and nothing starts. Any exception from launch is
    // swallowed, so the caller must start the broadcast again after the grant.
    if (controller.permissionStatus() != BlePermissionStatus.GRANTED) {
        braceletBroadcastStatusDelegate.value = "请允许蓝牙广播权限后重试"
        runCatching { permissionLauncher.launch(runtimePermissions) }
        return
    }
    // The old effect is cleared first, so it cannot keep streaming over the new broadcast.
    phoneEffectJobDelegate.value?.cancel()
    phoneEffectJobDelegate.value = null
    phoneEffectState.stop()
    braceletBroadcastStatusDelegate.value = "正在提交 BLE 广播启动请求..."
    // If the first colour cannot be sent, broadcast mode stays off and the status keeps the
    // submitting message.
    if (!controller.send(LightCommand.SetColor(color, brightness))) return
    // Mode turns on only after a colour was sent. The effect below is only put into
    // phoneEffectState; no streaming job is launched here.
    braceletBroadcastModeEnabledDelegate.value = true
    // The effect is the phone's to stream as colour frames (see sendLightCommandToControlTargets).
    effect?.let { phoneEffectState.start(LightCommand.SetEffect(it.kind, color, brightness)) }
}

/**
 * Frame interval of the effect streaming loop in sendLightCommandToControlTargets.
 */
private const val PHONE_EFFECT_FRAME_MS = 100L

/** How bright a phone-streamed effect is at a moment: a breath rises and falls, a flash blinks. */
internal fun phoneEffectLevel(effect: LightCommand.SetEffect, elapsedMs: Long): Double {
    // Speed is clamped to 1..100, so the period runs from 2182 ms at speed 1 down to 400 ms at
    // speed 100. At speed 50 it is 1300 ms.
    val periodMs = (2_200 - effect.speed.coerceIn(1, 100) * 18).toDouble()
    // Phase is in [0, 1). At speed 50 and 1950 ms elapsed, 1950 % 1300 = 650, giving phase 0.5.
    val phase = (elapsedMs % periodMs.toLong()) / periodMs
    return when {
        // Checked first, so any key that contains flash or strobe blinks: full on for the first
        // half of each period, off for the second. Phase 0.5 gives 0.0.
        effect.effectKey.contains("flash") || effect.effectKey.contains("strobe") -> if (phase < 0.5) 1.0 else 0.0
        effect.effectKey == "static" -> 1.0
        else -> (1 - kotlin.math.cos(2 * Math.PI * phase)) / 2
    }
}

/** BelnefenApp's setBraceletBroadcastMode: on starts the colour broadcast, off stops it. */
internal fun `BelnefenApp$setBraceletBroadcastMode`(
    phoneEffectState: PhoneLightEffectState,
    braceletBroadcastController: NativeBraceletBroadcastController?,
    runtimePermissions: Array<String>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    phoneEffectJob: MutableState<Job?>,
    braceletBroadcastModeEnabled: MutableState<Boolean>,
    braceletBroadcastStatus: MutableState<String>,
    enabled: Boolean,
    color: LightRgbColor,
    brightness: Int,
) {
    if (enabled) {
        // The colour is prepared before the permission check, so it happens even when the start
        // then stops to ask for permission.
        braceletBroadcastController?.prepareColor(color, brightness)
        // No effect is passed, so turning the mode on starts a plain colour broadcast.
        requestBraceletBroadcastStart(
            phoneEffectState, braceletBroadcastController, runtimePermissions, permissionLauncher, phoneEffectJob,
            braceletBroadcastModeEnabled, braceletBroadcastStatus, color, null, brightness,
        )
    } else {
        // Turning off cancels the streaming job and stops the effect before the advertising ends,
        // so no frame is sent after the stop.
        phoneEffectJob.value?.cancel()
        phoneEffectJob.value = null
        phoneEffectState.stop()
        stopBraceletBroadcastMode(braceletBroadcastController, braceletBroadcastModeEnabled, braceletBroadcastStatus)
    }
}

/** Ends the bracelet broadcast mode and its advertising. */
internal fun stopBraceletBroadcastMode(
    braceletBroadcastController: NativeBraceletBroadcastController?,
    braceletBroadcastModeEnabled: MutableState<Boolean>,
    braceletBroadcastStatus: MutableState<String>,
) {
    // The mode flag drops before the controller stops. With no controller, the flag and status
    // still change. This function leaves phoneEffectJob and phoneEffectState as they are.
    braceletBroadcastModeEnabled.value = false
    braceletBroadcastController?.stop()
    braceletBroadcastStatus.value = "广播控制已关闭"
}

// The light screen's reads and writes of the root's states.
internal fun readActiveDeviceAddress(state: MutableState<String?>): String? = state.value
/**
 * Both catalog readers return whichever state the caller passes. Nothing here tells the cached
 * catalog from the advanced one.
 */
internal fun readCachedProtocolCatalog(state: MutableState<LightProtocolCatalog>): LightProtocolCatalog = state.value
internal fun readAdvancedProtocolCatalog(state: MutableState<LightProtocolCatalog>): LightProtocolCatalog = state.value
internal fun readBlePermissionStatus(state: MutableState<BlePermissionStatus>): BlePermissionStatus = state.value
internal fun readNotificationPermissionStatus(state: MutableState<NotificationPermissionStatus>): NotificationPermissionStatus = state.value
internal fun readBleScanStatus(state: MutableState<String>): String = state.value
internal fun readDiscoveredDeviceName(state: MutableState<String>): String = state.value
internal fun readActiveDeviceName(state: MutableState<String>): String = state.value
internal fun readIsBleReady(state: MutableState<Boolean>): Boolean = state.value
internal fun readLightControlStatus(state: MutableState<String>): String = state.value
internal fun readDeviceProtocolStatus(state: MutableState<String>): String = state.value
internal fun readLightTimerStatus(state: MutableState<String>): String = state.value
/**
 * The pending turn-off Runnable is only stored and read here, never posted or run.
 */
internal fun readPendingLightTurnOffRunnable(state: MutableState<Runnable?>): Runnable? = state.value
internal fun readLightTimerDeadline(state: MutableState<Long?>): Long? = state.value
internal fun readBraceletBroadcastStatus(state: MutableState<String>): String = state.value
internal fun readBraceletBroadcastModeEnabled(state: MutableState<Boolean>): Boolean = state.value
internal fun writeLightTimerDeadline(state: MutableState<Long?>, value: Long?) { state.value = value }
internal fun writeLightTimerStatus(state: MutableState<String>, value: String) { state.value = value }
internal fun writePendingLightTurnOffRunnable(state: MutableState<Runnable?>, runnable: Runnable?) { state.value = runnable }
internal fun writeLightControlStatus(statusDelegate: MutableState<String>, status: String) { statusDelegate.value = status }
internal fun writeBraceletBroadcastStatus(statusDelegate: MutableState<String>, status: String) { statusDelegate.value = status }
internal fun writeBraceletBroadcastModeEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * MutableIntState is set through intValue, so no Int is boxed.
 */
internal fun setSelectedTab(selectedTabState: MutableIntState, tabIndex: Int) { selectedTabState.intValue = tabIndex }
internal fun setCurrentScreen(screenState: MutableState<AppScreen>, screen: AppScreen) { screenState.value = screen }
/**
 * These four return-screen setters have the same body. The screen each one sets depends only on
 * the state passed in.
 */
internal fun setDeviceSwitchReturnScreen(returnScreenState: MutableState<AppScreen>, screen: AppScreen) { returnScreenState.value = screen }
internal fun setDeviceReturnScreen(returnScreenState: MutableState<AppScreen>, screen: AppScreen) { returnScreenState.value = screen }
internal fun setConnectionSelfCheckReturnScreen(returnScreenState: MutableState<AppScreen>, screen: AppScreen) { returnScreenState.value = screen }
internal fun setProfileReturnScreen(returnScreenState: MutableState<AppScreen>, screen: AppScreen) { returnScreenState.value = screen }
internal fun setProfileDeviceAddress(profileDeviceAddressDelegate: MutableState<String?>, address: String?) { profileDeviceAddressDelegate.value = address }

/**
 * Opens the party rooms from the light screen; signed out, the login comes first and returns to
 * the rooms. The rooms and the quota are loaded again for the new list.
 */
internal fun openPartyListProtected(
    authSessionDelegate: MutableState<AuthSessionSnapshot>,
    selectedTabDelegate: MutableIntState,
    authRepository: DefaultAuthRepository,
    partyRepository: PartyRepository,
    partyRoomsStatusDelegate: MutableState<String>,
    currentScreenDelegate: MutableState<AppScreen>,
    partyListGenerationDelegate: MutableIntState,
    mainHandler: Handler,
    partyQuotaDelegate: State<PartyQuota?>,
    partyRoomsDelegate: State<List<PartyRoomSummary>?>,
    pendingLoginReturnDelegate: MutableState<in AppScreen>,
) {
    // Signed out, the list screen is remembered for after login and nothing is loaded. The
    // in-projection lets a state of any supertype of AppScreen hold it.
    if (!authSessionDelegate.value.isLoggedIn) {
        pendingLoginReturnDelegate.value = AppScreen.PartyRoomList
        currentScreenDelegate.value = AppScreen.Login
        return
    }
    // The generation changes on every signed-in open, even when the room list is already showing.
    // This function does no loading of its own.
    partyListGenerationDelegate.intValue += 1
    // The loading status is set before the screen switches, so the list never appears with an old
    // status.
    partyRoomsStatusDelegate.value = "正在加载派对房间..."
    currentScreenDelegate.value = AppScreen.PartyRoomList
}
