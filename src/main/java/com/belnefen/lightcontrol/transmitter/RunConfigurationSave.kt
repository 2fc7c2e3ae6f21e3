/*
 * Saves a configuration draft as one device transaction. It re-reads the profile and checks that
 * the revision still matches the baseline. It then sends BEGIN, followed by DEFAULTS or the
 * draft's commands, and then COMMIT. Finally it reads the profile back and requires the revision
 * to have advanced by exactly one.
 */
package com.belnefen.lightcontrol.transmitter

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal suspend fun runConfigurationSave(
    profile: String,
    baseline: TxConfiguration,
    began: Ref.BooleanRef,
    owner: TxSession,
    defaults: Boolean,
    draft: TxConfiguration,
    command: suspend (String, String) -> JSONObject
) {
    val fresh = TxConfiguration.parse(
            command(profile, "GET $profile"),
            profile
        )
    require(
            fresh.revision == baseline.revision &&
                fresh.revision < 4294967295L
        ) { "设备配置已变化，请重新读取后编辑" }
    command(profile, "BEGIN $profile ${fresh.revision}")
    // began and activeTransactionProfile are set only between BEGIN and COMMIT, so a failure in
    // between leaves them marking the open transaction.
    began.element = true
    owner.activeTransactionProfile = profile
    owner.state.value = owner.state.value.copy(ownsOutput = true)
    (
            if (defaults) {
                listOf("DEFAULTS $profile")
            } else {
                draft.commands(baseline)
            }
            )
            .forEach { command(profile, it) }
    command(profile, "COMMIT $profile")
    began.element = false
    owner.activeTransactionProfile = null
    val saved = TxConfiguration.parse(
            command(profile, "GET $profile"),
            profile
        )
    // When defaults is set, the readback is not compared with the draft.
    require(
            saved.revision == fresh.revision + 1 &&
                (defaults || saved.matchesDraft(draft))
        ) { "设备配置回读不一致，请重新读取" }
    owner.state.value = owner.state.value.copy(
            status = "已保存到设备并回读确认",
            configuration = saved
        )
}
