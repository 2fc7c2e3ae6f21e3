/*
 * Requests one known state section from the device, extracts its payload and stores it with an
 * elapsed-realtime timestamp in the session's state.
 */
package com.belnefen.lightcontrol.ydp

import android.os.SystemClock
import org.json.JSONObject

class ReadSection(
    private val section: String,
    private val session: YdpSession,
) {
    suspend operator fun invoke(): JSONObject {
        require(section in YdpSession.sections)
        val reply = session.request("state.get", JSONObject().put("section", section))
        // Without a nested object named after the section, the reply's keys minus the envelope
        // fields become the payload.
        val payload = reply.optJSONObject(section) ?: JSONObject().apply {
            reply.keys().forEach { key ->
                if (key !in listOf("v", "id", "type", "ok", "error", "section", "op")) {
                    put(key, reply.get(key))
                }
            }
        }
        // An empty payload throws here, before the stored state is touched.
        if (payload.length() <= 0) error("设备未回传 $section 状态")
        session.mutable.value = session.state.value.copy(
            sections = session.state.value.sections + (section to payload),
            sectionReadAt = session.state.value.sectionReadAt + (section to SystemClock.elapsedRealtime()),
        )
        return payload
    }
}
