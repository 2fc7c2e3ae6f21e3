/*
 * Sends one JSON command to the device and suspends until the matching reply arrives or 10 seconds
 * pass. The session mutex runs requests one at a time, and queued limits how many callers may wait
 * or run at once. Generation is captured before locking, so a request fails if the session changed
 * while it waited. The reply must complete the deferred stored in pending under the request's id,
 * and pending is cleared afterwards.
 */
package com.belnefen.lightcontrol.ydp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal suspend fun YdpSession.requestBody(op: String, expectedSelection: Long?, args: JSONObject,): JSONObject {
  // These ops bump controlSelectionRevision, so a queued colour request carrying the older
  // revision fails at the expectedSelection check.
  if (op in listOf("light.effect", "audio.effect", "audio.enable", "light.power", "update.begin")) { onDirectControl(); controlSelectionRevision += 1; cancelColors() }
  check(queued < 32) { "设备请求较多，请稍候" }; queued++
  try {
    val captured = generation; return mutex.withLock {
      check(captured == generation && state.value.ready) { "设备会话已变化，请重试" }
      // The throw sits in the message lambda, so a mismatch raises CancellationException instead
      // of IllegalStateException.
      if (expectedSelection != null) check(expectedSelection == controlSelectionRevision) { throw CancellationException("新的灯光选择已取代旧配色") }
      val read = op == "state.get" || op == "settings.get"
      // Reads and update ops ignore controlLock, and the lock text becomes the error message.
      check(read || op.startsWith("update.") || state.value.controlLock == null) { state.value.controlLock ?: "" }
      check(op != "light.effect.color" || state.value.section("light")
              .optString("effect") == args.optString("effect")
      ) { "特效已变化，未提交旧特效配色" }
      check(op != "audio.palette" || (state.value.section("audio")
              .optString("effect") == args.optString("effect") && state.value.section("audio")
              .opt("enabled") == true)
      ) { "声控效果已变化，请重新打开配色" }
      // 读请求和配色类请求不取消进行中的配色。
      if (!read && op !in listOf("light.color", "light.effect.color", "light.brightness")) cancelColors()
      // For example, generation 26 and a requestNumber that becomes 11 give "and-1a-b".
      val id = "and-${generation.toString(16)}-${(++requestNumber).toString(16)}"
      // Args are copied through text, so the caller's object is not changed.
      val request = JSONObject(args.toString()).put("v", 1).put("id", id).put("op", op)
      val bytes = request.toString().toByteArray(); require(bytes.size <= 512) { "设备请求过长" }
      val completion = CompletableDeferred<JSONObject>(); pending = Triple(id, op, completion)
      try {
        writePacket((if (op.startsWith("update.")) YdpSession.updateControl else YdpSession.control)!!, bytes, true)
        return@withLock try {
          withTimeout(10_000) { completion.await() }
        } catch (_: TimeoutCancellationException) {
          throw YdpAckTimeout()
        }.also {
            // Once the reply arrives, the cached section takes the new effect without a fresh
            // state read.
            if (op == "light.effect") mutable.value = state.value.copy(sections = state.value.sections + ("light" to
                JSONObject(state.value.section("light").toString()).put("effect", args.getString("effect"))))
            if (op == "audio.effect") mutable.value = state.value.copy(sections = state.value.sections + ("audio" to
                JSONObject(state.value.section("audio").toString()).put("effect", args.getString("effect")).put("enabled", true)))
            mutable.value = state.value.copy(controlLock = null)
        }
      } finally { if (pending?.first == id) pending = null }
    }
  } finally { queued-- }
}
