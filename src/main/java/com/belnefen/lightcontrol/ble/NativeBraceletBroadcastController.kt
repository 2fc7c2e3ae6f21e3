/*
 * Drives a BLE bracelet by advertising a non-connectable manufacturer-data packet in short
 * repeated pulses. Public entry points turn a command into a packet, then start() checks
 * permission and advertiser availability and stores it in currentPacket. pulseNow advertises that
 * packet and, once the system confirms, schedules a stop and then the next pulse, looping until
 * stopPulseWork runs. A pulseGeneration counter is bumped by every pulse and every stop, so stale
 * callbacks and runnables ignore themselves. Status text goes to the optional listener.
 */
package com.belnefen.lightcontrol.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightRgbColor

class NativeBraceletBroadcastController(
    context: Context,
    private val listener: BraceletBroadcastListener? = null,
) {
    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val bluetoothAdapter: BluetoothAdapter? =
        appContext.getSystemService(BluetoothManager::class.java)?.adapter
    /**
     * Re-read from the adapter on each access, so callers wrap it in runCatching and treat a throw
     * like null.
     */
    private val advertiser: BluetoothLeAdvertiser?
        get() = bluetoothAdapter?.bluetoothLeAdvertiser

    private val commandState = BroadcastBraceletCommandState()
    private var currentPacket: BroadcastBraceletPacket? = null
    private var stopPulse: Runnable? = null
    private var nextPulse: Runnable? = null
    private var activeCallback: AdvertiseCallback? = null
    /**
     * Token shared by callbacks and runnables; each compares its captured value against this
     * before acting.
     */
    private var pulseGeneration = 0L

    fun permissionStatus(): BlePermissionStatus =
        BlePermissionChecker.status(appContext, true)

    fun selfCheckSummary(): String = BroadcastBraceletProtocol.selfCheckSummary()

    /**
     * Only feeds commandState a colour-and-brightness command; the packet is discarded and nothing
     * is advertised.
     */
    fun prepareColor(color: LightRgbColor, brightness: Int) {
        commandState.packet(LightCommand.SetColor(color, brightness))
    }

    fun startColor(color: LightRgbColor): Boolean =
        send(LightCommand.SetColor(color))

    fun send(command: LightCommand): Boolean {
        // A null packet means commandState cannot turn this command into a single broadcast
        // packet, so nothing is started.
        val packet = commandState.packet(command) ?: run {
            listener?.onBroadcastStatus("当前广播指令需由手机生成连续颜色帧")
            return false
        }
        return start(packet)
    }

    fun startOff(): Boolean = start(BroadcastBraceletProtocol.packetForOff())

    fun stop() {
        stopPulseWork()
        listener?.onBroadcastStatus("广播已停止")
    }

    private fun start(packet: BroadcastBraceletPacket): Boolean {
        // Ends any earlier pulse loop first, so a failed check below leaves nothing broadcasting.
        stopPulseWork()

        val permission = permissionStatus()
        if (permission != BlePermissionStatus.GRANTED) {
            listener?.onBroadcastStatus("广播权限未允许：${permission.name}")
            return false
        }

        if (runCatching { advertiser }.getOrNull() == null) {
            listener?.onBroadcastStatus("当前设备不支持 BLE 广播")
            return false
        }

        currentPacket = packet
        listener?.onBroadcastStatus("广播启动已提交，等待系统 advertising 回调")
        // True only means the first pulse was submitted; confirmation arrives later through the
        // callback.
        return pulseNow()
    }

    private fun pulseNow(): Boolean {
        val packet = currentPacket ?: return false
        val currentAdvertiser = runCatching { advertiser }.getOrNull() ?: run {
            stopPulseWork()
            listener?.onBroadcastStatus("手机蓝牙或广播能力暂不可用")
            return false
        }

        // Invalidates work from earlier pulses: if pulse 3 is pending and stop() moves the counter
        // to 4, its onStartSuccess returns without scheduling anything.
        pulseGeneration += 1
        val generation = pulseGeneration
        // Each pulse advertises briefly, stops, then schedules the next pulse after a gap.
        val callback = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                if (generation != pulseGeneration) return
                listener?.onBroadcastStatus("BLE 广播保活中（系统已确认）")
                // Ends this pulse after 50 ms and queues the next one 450 ms later, giving roughly
                // one pulse every 500 ms plus system start-up time.
                stopPulse = Runnable {
                    if (generation != pulseGeneration) return@Runnable
                    try {
                        // Here this is the enclosing AdvertiseCallback, which is what the
                        // advertiser expects in order to stop this pulse.
                        currentAdvertiser.stopAdvertising(this)
                    } catch (_: Throwable) {
                    }
                    activeCallback = null
                    nextPulse = Runnable {
                        if (generation == pulseGeneration) pulseNow()
                    }
                    handler.postDelayed(nextPulse!!, PULSE_GAP_MS)
                }.also { handler.postDelayed(it, PULSE_DURATION_MS) }
            }

            override fun onStartFailure(errorCode: Int) {
                if (generation != pulseGeneration) return
                // A failure ends the whole loop instead of retrying.
                stopPulseWork()
                listener?.onBroadcastStatus("BLE 广播启动失败：$errorCode，请重试")
            }
        }

        // Stored before the start call so stopPulseWork can cancel a start that has not been
        // confirmed yet.
        activeCallback = callback
        return try {
            currentAdvertiser.startAdvertising(settings(), advertiseData(packet), callback)
            true
        } catch (_: Throwable) {
            stopPulseWork()
            listener?.onBroadcastStatus("广播未启动，请检查蓝牙开关与广播权限")
            false
        }
    }

    private fun stopPulseWork() {
        // Bumped first so a runnable that slips past removeCallbacks still sees a changed
        // generation and does nothing.
        pulseGeneration += 1
        stopPulse?.let(handler::removeCallbacks)
        nextPulse?.let(handler::removeCallbacks)
        stopPulse = null
        nextPulse = null
        currentPacket = null
        activeCallback?.let { callback ->
            try {
                advertiser?.stopAdvertising(callback)
            } catch (_: Throwable) {
            }
        }
        activeCallback = null
    }

    private fun settings(): AdvertiseSettings =
        AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(false)
            .build()

    /**
     * Leaves out the device name so the advertisement carries only the packet's payload.
     */
    private fun advertiseData(packet: BroadcastBraceletPacket): AdvertiseData =
        AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addManufacturerData(
                0xFFF0,
                packet.manufacturerPayload,
            )
            .build()

    companion object {
        // On and off times of each pulse.
        private const val PULSE_DURATION_MS = 50L
        private const val PULSE_GAP_MS = 450L
    }
}
