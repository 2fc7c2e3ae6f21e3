/*
 * Turns a selected span of prepared music into a stored program. Music outside the store's audio
 * import folders is first copied in through a new audio transaction. In the finishing callback,
 * the span is analysed; an associated program gets the new audio and analysis, while otherwise a
 * new program with generated clips is created. The callback checks for interruption before
 * returning the program.
 */
package com.belnefen.lightcontrol.studio

import java.io.InterruptedIOException
import java.util.UUID

object StudioImports {
        fun finish(store: StudioStore, source: StudioPreparedMusic, start: Int, end: Int, title: String): StudioProgram {
            // Both the selection range and a non-blank title are required.
            require(source.acceptsSelection(start, end) && title.isNotBlank()) { "请选择有效的音频片段并填写节目名称。" }
            val recovery = StudioAudioTransactions(store)
            // Music already inside an "audio-" folder of the import store is used as it is; any other file is copied in first.
            val owned = if (source.file.parentFile?.parentFile == store.imports && source.file.parentFile?.name?.startsWith("audio-") == true) source
                else recovery.prepare(
                    UUID.randomUUID().toString(),
                    source.title,
                    source.associated,
                    source.song,
                    { target -> source.file.inputStream().use { input -> target.outputStream().use { output -> StudioBundle.copyBounded(input, output, 371_000_000L) } } },
                    { source.durationMs },
                )
            return recovery.finish(owned) { wav ->
                val analysis = StudioAudio.inspect(owned.file, true, wav, start, end)
                val json = analysis.json()
                val current = owned.associated
                var p = current?.changed {
                    // The new audio must cover the whole associated program. Its start and light
                    // advance are reset to 0 because the selected span becomes the program's
                    // audio.
                    require(analysis.durationMs >= current.durationMs) { "音源长度不足，请选择完整音乐。" }
                    it.put("audioFilename", wav.name).put("analysis", json).put("sourceStartMs", 0)
                        .put("lightAdvanceMs", 0).put("localAudioDurationMs", analysis.durationMs).remove("localWaveform")
                } ?: StudioProgram.create(analysis.durationMs).changed {
                    it.put("audioFilename", wav.name).put("analysis", json).put("name", title.take(100))
                    // The name and song title keep at most 100 characters. Source song data
                    // replaces the default song, and otherwise only the title is set.
                    owned.song?.let { song -> it.put("song", song) } ?: it.getJSONObject("song").put("title", title.take(100))
                    it.put("generationComplexity", "moderate")
                        .put("generationColorCount", 5)
                        .put("clips", jsonArray(StudioGeneration.generate(json, complexity = StudioComplexity.moderate).map { c -> c.json() }))
                }
                // A standalone import binds its palette, then detects and synchronizes repeat groups;
                // an associated program is kept as it is.
                if (current == null) {
                    val bound = StudioGeneration.bindPalette(p)
                    p = StudioRepeatGroups.synchronize(StudioRepeatGroups.set(bound, StudioRepeatGroups.detect(bound, true)))
                }
                // Throws instead of returning a program when cancelled.
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException("操作已取消")
                p
            }
        }
    }
