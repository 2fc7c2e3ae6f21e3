/*
 * Keeps a connected BLE light in step with a party room's light state, fed by two sources at once:
 * a polling loop and a server-sent event stream. Both sources parse incoming data on their own
 * threads and hand each light state to postIfCurrent. That call runs applyState on the main looper
 * only while the session's generation number is still current. applyState maps the state to a
 * command, skips it if its signature matches the last successful write, and otherwise writes it to
 * the address from currentDeviceAddress. stop() bumps the generation, closes both sources and
 * forgets the last signature, and start() always calls it first.
 */
package com.belnefen.lightcontrol.data.party

import android.os.Handler
import android.os.Looper
import com.belnefen.lightcontrol.ble.NativeLightBleController

class PartyLightFollowCoordinator(
    private val repository: PartyRepository,
    private val streamClient: PartyLightSyncStreamClient,
    private val bleController: NativeLightBleController,
    private val currentDeviceAddress: () -> String?,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var pollingHandle: PartyLightSyncPollingHandle? = null
    private var streamHandle: PartyLightSyncStreamHandle? = null
    private var lastAppliedSignature: String? = null
    private var generation = 0L

    fun start(
        roomId: String,
        token: String,
        listener: PartyLightFollowListener,
    ) {
        // Calling stop() first drops queued callbacks from any earlier session and clears the
        // signature, so the new session's first state is written even if it matches the old one.
        stop()
        // Each callback below captures this value, and postIfCurrent compares it with the live
        // counter when the posted action runs.
        val currentGeneration = generation
        val scopedRepository = repository.forSession(token)
        listener.onStatus("正在订阅 Party 灯光")
        pollingHandle = PartyLightSyncPollingClient(scopedRepository).start(
            roomId = roomId,
            listener = object : PartyLightSyncPollingListener {
                override fun onSnapshot(state: PartyLightSyncState, config: PartyLightSyncConfig) {
                    // onSnapshot is called on the polling thread, so posting moves applyState and
                    // the shared lastAppliedSignature onto the main looper.
                    postIfCurrent(currentGeneration) {
                        applyState(state, listener, "同步")
                    }
                }

                override fun onError(code: String, message: String) {
                    postIfCurrent(currentGeneration) {
                        listener.onStatus("正在恢复房间灯光连接")
                    }
                }
            },
        )
        streamHandle = streamClient.open(
            scopedRepository.lightSyncStreamEndpoint(roomId),
            token,
            object : PartyLightSyncStreamListener {
                override fun onOpen() {
                    postIfCurrent(currentGeneration) {
                        listener.onStatus("房间灯光已连接")
                    }
                }

                override fun onEvent(event: PartyServerSentEvent) {
                    val updates = PartyLightSyncParser.parseStreamEvent(event, roomId)
                    // Only Light updates are applied here; any Config update parsed from the same
                    // event is not used.
                    updates.filterIsInstance<PartyLightSyncUpdate.Light>().forEach { update ->
                        postIfCurrent(currentGeneration) {
                            applyState(update.state, listener, "实时同步")
                        }
                    }
                }

                override fun onError(code: String, message: String) {
                    postIfCurrent(currentGeneration) {
                        listener.onStatus("正在恢复实时连接")
                    }
                }

                override fun onClosed() {
                    postIfCurrent(currentGeneration) {
                        listener.onStatus("已切换为定时同步")
                    }
                }
            },
        )
    }

    fun stop() {
        // Anything already posted but not yet run now fails the generation check and is skipped.
        generation += 1
        streamHandle?.close()
        streamHandle = null
        pollingHandle?.close()
        pollingHandle = null
        lastAppliedSignature = null
    }

    private fun applyState(
        state: PartyLightSyncState,
        listener: PartyLightFollowListener,
        source: String,
    ) {
        val plan = PartyLightCommandMapper.map(state)
        // If polling and the stream deliver the same state, the mapper gives the same signature
        // and the second delivery stops here without a BLE write.
        if (plan.signature == lastAppliedSignature) {
            listener.onStatus("已忽略重复灯态")
            return
        }
        val command = plan.command
        if (command == null) {
            listener.onStatus(plan.reason)
            return
        }
        val address = currentDeviceAddress()
        // No device means no write, and the signature is left unchanged, so the state is written
        // once a device address is available.
        if (address.isNullOrBlank()) {
            listener.onStatus("请先连接真实灯棒")
            return
        }
        if (bleController.write(address, command)) {
            // The signature is recorded only when write returns true, so after a failed start the
            // same state is tried again on the next poll or event.
            lastAppliedSignature = plan.signature
            listener.onStatus("房主灯光写入已提交：$source，等待 BLE 硬件确认")
        } else {
            listener.onStatus("灯光写入未启动")
        }
    }

    // Runs the action on the main thread only if no stop() or newer start() happened since it was scheduled.
    private fun postIfCurrent(generationAtOpen: Long, action: () -> Unit) {
        handler.post {
            if (generationAtOpen == generation) action()
        }
    }
}
