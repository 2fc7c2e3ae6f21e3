package com.belnefen.lightcontrol.transmitter

import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun TxSession.profileCommand(profile: String, value: String): JSONObject {
    val device = requireNotNull(state.value.device)
    device.requireProfile(profile)
    return send("profile", JSONObject().put("command", value))
}

suspend fun TxSession.saveConfiguration(draft: TxConfiguration, transactionSession: Long, baseline: TxConfiguration,
                                        defaults: Boolean) {
    val profile = draft.profile; val began = Ref.BooleanRef()
    // A timeout throws, but the finally block still cancels.
    try { withTimeout(28_000L) {
        saveConfigurationBody(profile, baseline, began, defaults, draft) }
    } finally {
        // Cancels only if a transaction began and the session is unchanged, so a newer session's
        // transaction survives.
        if (began.element && transactionSession == session) cancelProfile(profile)
    }
}
