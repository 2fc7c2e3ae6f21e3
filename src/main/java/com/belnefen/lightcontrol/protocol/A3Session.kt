/*
 * Holds the protocol state for one A3 light: it turns light commands and device operations into
 * numbered transport frames and folds incoming packets back into status and settings details.
 * Outgoing work goes from encode to frame, and accepted then records what was sent, who owns the
 * output and which operation awaits confirmation. In receive, packets are decoded, any JSON
 * envelope is unwrapped, and a status parse is tried before a settings parse; a settings readback
 * for the pending operation's query settles it. confirmationTimedOut clears a confirmation still
 * pending under the given revision.
 */
package com.belnefen.lightcontrol.protocol

import java.time.LocalDateTime
import org.json.JSONObject
import org.json.JSONTokener

class A3Session(val identity: A3Identity) {
  /**
   * Passed unchanged to A3Transport.encode on every frame call.
   */
  var budget = 20
  private val decoder = A3Transport.Decoder()
  /**
   * Advances once per framed payload and wraps from 255 to 0.
   */
  var sequence = 0
    private set
  /**
   * Last resolved light command, which resolve uses to merge later brightness or speed changes
   * into a full command.
   */
  private var requested: LightCommand? = null
  var status: A3Status? = A3Status.advertised(identity)
    private set
  var hasReadback = false
    private set
  var deviceOwnsOutput = true
    private set
  /**
   * At most one confirmable operation waits for readback, because encode refuses a second while
   * this is set.
   */
  private var pendingOperation: A3Operation? = null
  /**
   * Bumped on each accepted confirmable operation, so a timeout that captured an older revision
   * cannot clear a newer pending operation.
   */
  var confirmationRevision = 0
    private set
  var details = A3DeviceDetails()
    private set

  fun receive(packet: ByteArray): Boolean {
    val message = decoder.accept(packet) ?: return false
    if (message.command !in listOf(10, 12, 22)) return false
    // True when the first byte that is not tab, LF, CR or space is '{'.
    val firstText = message.payload.firstOrNull { it.toInt() !in listOf(9, 10, 13, 32) } == '{'.code.toByte()
    // Command 12, and command 10 when it carries JSON, wrap a hex-encoded payload in a JSON envelope.
    val body = if (message.command == 12 || message.command == 10 && firstText) {
      if (message.payload.size > 256) return false
      val array = (runCatching {
        val tokener = JSONTokener(message.payload.decodeToString())
        (tokener.nextValue() as JSONObject).also { require(tokener.nextClean() == '\u0000') }
      }.getOrNull() ?: return false)
      val code = array.opt("code")
      // The code must be numeric zero: 0 or 0.0 passes, while the string "0" or a missing code
      // fails.
      if (code !is Number || code.toDouble() != 0.0) return false
      val encoded = array.opt("payload") as? String ?: return false
      // A length of 14 to 176 even hex digits decodes to between 7 and 88 bytes.
      if (encoded.length !in 14..176 || encoded.length % 2 != 0 || !encoded.matches(Regex("[0-9a-fA-F]+"))) return false
      encoded.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    } else message.payload
    // Commands 12 and 22 must carry a status body; only command 10 may carry a settings readback.
    if (message.command != 10 && A3Status.parse(body) == null) return false
    (A3Status.parse(body))?.let { status = it; hasReadback = true; details = details.copy(readAt = details.readAt + (A3Query.STATE to System.currentTimeMillis())); return true }
    val update = A3SettingsPayload.parse(body, details, System.currentTimeMillis()) ?: return false
    val (key, next) = update
    details = next
    val operation = pendingOperation
    // Readbacks for other queries still update details but leave the pending operation in place.
    if (operation != null && operation.confirmationQuery == key) {
      val matches = when (operation) {
        is A3Operation.Microphone -> details.microphone == operation.value
        is A3Operation.TimerChange -> details.timers == operation.base.toMutableList().also { it[operation.index] = operation.replacement }
        is A3Operation.LayoutChange -> details.layout == operation.value
        is A3Operation.RemotePolicy -> details.remotePolicy == operation.value
        else -> false
      }
      details = details.copy(confirmation = if (matches) "已收到设备回读，参数一致" else "设备回读与请求不一致，请检查后重试")
      pendingOperation = null
    }
    return true
  }

  fun frame(payload: ByteArray): List<ByteArray> {
    // Known query payloads go out as command 10, everything else as command 11.
    val command = if (A3Query.entries.any { it.payload().contentEquals(payload) }) 10 else 11
    val frames = A3Transport.encode(payload, sequence, identity.transportVersion, budget, command)
    // Runs after encoding, so a payload framed at sequence 255 leaves 0 for the next one.
    sequence = (sequence + 1) and 0xff
    return frames
  }

  /**
   * A brightness change on a remembered color or effect becomes that full command with the new
   * brightness, and after TurnOff it stays TurnOff. A speed change needs a remembered effect or a
   * readback in mode 0x25, rebuilt as key "a3-mode-<effect>"; otherwise null.
   */
  fun resolve(command: LightCommand): LightCommand? = when (command) {
    is LightCommand.SetBrightness -> (requested as? LightCommand.SetColor)?.copy(brightness = command.brightness)
      ?: (requested as? LightCommand.SetEffect)?.copy(brightness = command.brightness)
      ?: if (requested == LightCommand.TurnOff) LightCommand.TurnOff else command
    is LightCommand.SetSpeed -> (requested as? LightCommand.SetEffect)?.copy(speed = command.speed)
      ?: status?.takeIf { hasReadback && it.mode == 0x25 }?.let { LightCommand.SetEffect("a3-mode-${it.effect}", brightness = it.brightness, speed = command.speed) }
    else -> command
  }

  fun encode(command: LightCommand): LightCommandEncodeResult {
    val resolved = resolve(command) ?: return LightCommandEncodeResult.Unsupported("当前模式不支持独立调速，请先选择设备灯效")
    val payloads = runCatching { when (resolved) {
      is LightCommand.SetColor -> listOf(A3Payload.color(resolved.color, resolved.brightness))
      is LightCommand.SetBrightness -> listOf(A3Payload.brightness(resolved.brightness))
      is LightCommand.SetEffect -> {
        // A key such as "a3-mode-7" yields effect 7, and a bad prefix or number ends in
        // Unsupported.
        require(resolved.effectKey.startsWith("a3-mode-"))
        listOf(A3Payload.effect(resolved.effectKey.removePrefix("a3-mode-").toInt(), resolved.brightness, resolved.speed))
      }
      LightCommand.TurnOff -> listOf(A3Payload.power(false))
      else -> error("Unsupported A3 operation")
    } }.getOrElse {
      return LightCommandEncodeResult.Unsupported("此设备不支持该操作或参数；未发送")
    }
    // Framing happens only after every payload was built, so a failure above leaves sequence
    // unchanged.
    return LightCommandEncodeResult.Success(EncodedLightCommand(payloads.flatMap { frame(it) }, LightWriteType.AUTO))
  }

  fun accepted(command: LightCommand, phoneFrame: Boolean = false) {
    val exact = resolve(command)
    // When resolve returns null, the earlier request is kept.
    requested = exact ?: requested
    // Phone-driven frames do not hand output back to the device.
    if (!phoneFrame) deviceOwnsOutput = true
  }

  fun beginPhoneOutput() { deviceOwnsOutput = false }
  fun endPhoneOutput() { deviceOwnsOutput = true }

  fun encode(operation: A3Operation): LightCommandEncodeResult {
    operation.outputBrightness?.let { if (it !in 0..100) return LightCommandEncodeResult.Unsupported("亮度必须在 0–100%") }
    // Only operations with a confirmation query are blocked while another awaits readback.
    if (operation.confirmationQuery != null && pendingOperation != null) return LightCommandEncodeResult.Unsupported("上一项设置仍在等待设备回读")
    val now = System.currentTimeMillis()
    val commands = runCatching { when (operation) {
      A3Operation.PowerOn -> listOf(A3Payload.power(true))
      is A3Operation.Fixed -> listOf(A3DevicePayload.fixed(operation))
      is A3Operation.Program -> listOf(A3DevicePayload.program(operation.steps))
      is A3Operation.Canvas -> {
        // The canvas color count must equal the point count from a real readback.
        require(hasReadback && status?.points == operation.colors.size) { "请先成功读取当前设备点数" }
        listOf(A3Payload.canvas(operation.colors, operation.mode, operation.speed, if (operation.reversed) 2 else 1))
      }
      is A3Operation.Microphone -> listOf(A3SettingsPayload.microphone(operation.value))
      is A3Operation.TimerChange -> {
        // Timers must be freshly read and equal to base, and index must be 0 to 5.
        require(details.fresh(A3Query.TIMERS, now) && details.timers == operation.base && operation.index in 0..5) { "请先刷新设备定时，避免覆盖已有任务" }
        listOf(A3SettingsPayload.timers(operation.base.toMutableList().also { it[operation.index] = operation.replacement }))
      }
      is A3Operation.LayoutChange -> {
        require(details.fresh(A3Query.LAYOUT, now) && details.layout == operation.base) { "请先刷新当前灯带设置" }
        // The variant and extra points and segments may not change through this operation.
        require(operation.base.variant == operation.value.variant && operation.base.extraPoints == operation.value.extraPoints && operation.base.extraSegments == operation.value.extraSegments)
        listOf(A3SettingsPayload.layout(operation.value, identity.ledVersion))
      }
      is A3Operation.RemotePolicy -> {
        require(details.fresh(A3Query.REMOTE, now) && details.remotePolicy == operation.base) { "请先读取当前遥控权限" }
        listOf(A3SettingsPayload.remote(operation.value))
      }
    } }.getOrElse {
      return LightCommandEncodeResult.Unsupported(it.message ?: "设备效果参数无效")
    }
    // Order sent: brightness, clock for timer changes, the commands, the confirmation query, then
    // a clock query for timer changes.
    val messages = buildList {
      operation.outputBrightness?.let { add(A3Payload.brightness(it)) }
      if (operation is A3Operation.TimerChange) add(A3SettingsPayload.clock(LocalDateTime.now()))
      addAll(commands)
      operation.confirmationQuery?.let { add(it.payload()) }
      if (operation is A3Operation.TimerChange) add(A3Query.CLOCK.payload())
    }
    return LightCommandEncodeResult.Success(EncodedLightCommand(messages.flatMap { frame(it) }, LightWriteType.AUTO))
  }

  fun accepted(operation: A3Operation) {
    if (operation.controlsOutput) { requested = null; deviceOwnsOutput = true }
    // Removes the query's recorded read time and sets the waiting message until a matching
    // readback arrives.
    operation.confirmationQuery?.let { query -> pendingOperation = operation; confirmationRevision++; details = details.copy(readAt = details.readAt - query, confirmation = "请求已提交，等待设备回读") }
  }

  /**
   * Called with no argument it uses the current revision, so any pending operation is cleared.
   */
  fun confirmationTimedOut(revision: Int = confirmationRevision): Boolean {
    if (pendingOperation != null && revision == confirmationRevision) {
      pendingOperation = null; details = details.copy(confirmation = "未收到确认回读；保存结果未知，请刷新核对")
      return true
    }
    return false
  }
}
