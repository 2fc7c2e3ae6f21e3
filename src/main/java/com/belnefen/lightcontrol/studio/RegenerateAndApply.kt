/*
 * Regenerates a program on the IO dispatcher and applies it as an edit only if the transport still
 * holds the same program instance. Analysis comes from the program's JSON, or from inspecting the
 * local audio when it is absent. A missing audio file throws through error. Otherwise a message
 * asks the user to regenerate.
 */
package com.belnefen.lightcontrol.studio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun regenerateAndApply(
    transport: StudioTransport,
    original: StudioProgram,
    store: StudioStore,
    color: StudioColor,
    style: StudioStyle,
    count: Int,
    complexity: StudioComplexity,
    protect: Boolean,
    editRevision: StudioEditRevision,
    editingScope: StudioRange,
    history: StudioHistory,
    focusedGroupID: MutableState<String?>,
    historyVersion: MutableIntState,
    selected: MutableState<String>,
    message: MutableState<String>
) {
    val next = runInterruptible(Dispatchers.IO) {
        var analysis = original.json().optJSONObject("analysis")
        if (analysis == null) {
            val file = store.audio(original) ?: error("本机音源已丢失")
            analysis = StudioAudio.inspect(file, true).json()
        }
        StudioGeneration.regenerate(original, analysis, color, style, count, complexity, protect)
    }
    // Identity check: any replacement, even with equal content, discards the result.
    if (transport.program === original) {
        applyEdit(
            transport,
            editRevision,
            editingScope,
            history,
            focusedGroupID,
            historyVersion,
            selected
        ) { next }
    } else {
        message.value = "节目已更新，请重新生成。"
    }
}
