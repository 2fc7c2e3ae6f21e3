package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Analyzes the linked local audio and stores the result under "analysis" in the program,
 * unless the transport's program changed in the meantime.
 */
internal suspend fun studioAnalyzeEdit(
  transport: StudioTransport,
  original: StudioProgram,
  store: StudioStore,
  editRevision: StudioEditRevision,
  editingScope: StudioRange,
  history: StudioHistory,
  focusedGroupID: MutableState<String?>,
  historyVersion: MutableIntState,
  selected: MutableState<String>,
  message: MutableState<String>,
) {
  // The blocking audio read and inspection run on the IO pool, and the thread is interrupted if
  // the caller is cancelled.
  val enriched = runInterruptible(Dispatchers.IO) {
    // With no linked audio, error throws, so nothing is applied and no message is set.
    original.changed { json ->
      val audio = store.audio(original)
        ?: error("请先关联本机音乐。")
      json.put("analysis", StudioAudio.inspect(audio, true).json())
    }
  }
  // This is an identity check, so even an equal replacement program discards the result.
  if (transport.program === original) {
    applyEdit(
      transport, editRevision, editingScope, history, focusedGroupID, historyVersion, selected,
    ) { enriched }
  } else {
    message.value = "节目已改变，请重新生成标记。"
  }
}
