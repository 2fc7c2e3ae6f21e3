package com.belnefen.lightcontrol.studio

import java.io.File
import java.nio.file.Files
import org.json.JSONObject

data class StudioPreparedMusic(
    val file: File,
    val durationMs: Int,
    val title: String,
    val associated: StudioProgram? = null,
    val song: JSONObject? = null
) {
    /**
     * Entry order must match the indices read in restore.
     */
    fun savedState() = listOf(
        file.name,
        durationMs.toString(),
        title,
        associated?.id ?: "",
        song?.toString() ?: "",
        // Only an "audio-<uuid>" import folder is remembered; anything else means the imports root.
        file.parentFile?.name?.takeIf {
            it.startsWith("audio-") && validUuid(it.removePrefix("audio-"))
        }.orEmpty()
    )

    /**
     * Half the duration, kept within 50..500 ms: a 300 ms track needs 150 ms, and anything over 1
     * s needs 500.
     */
    val minimumSelectionMs: Int get() = (durationMs / 2).coerceIn(50, 500)

    fun acceptsSelection(start: Int, end: Int) =
        durationMs > 50 && start >= 0 && end <= durationMs && end - start >= minimumSelectionMs


    /** Music longer than the longest program this version makes (one hour); its selection is cut to that. */
    val tooLong: Boolean get() = durationMs > maximumSelectionMs

    /**
     * Rules on a selection from [start] to [end]: a selection shorter than the minimum moves its
     * start back (then its end on), one longer than the longest program moves its start on.
     */
    fun adjustStart(start: Int, end: Int): Pair<Int, Int> {
        var first = start.coerceIn(0, durationMs)
        var last = end.coerceIn(first, durationMs)
        if (last - first < minimumSelectionMs) {
            first = (last - minimumSelectionMs).coerceAtLeast(0)
            last = (first + minimumSelectionMs).coerceAtMost(durationMs)
        }
        if (last - first > maximumSelectionMs) first = last - maximumSelectionMs
        return first to last
    }

    companion object {
        /** The longest program this version makes, in ms. */
        const val maximumSelectionMs = 3_600_000

        /**
         * Any failed check or parse gives null instead of throwing.
         */
        fun restore(store: StudioStore, values: List<String>): StudioPreparedMusic? = runCatching {
            // The folder entry may be absent. The name must have no path parts, so it cannot point
            // outside the folder.
            require(values.size in 5..6 && values[0].isNotBlank() &&
                File(values[0]).name == values[0])
            val folderName = values.getOrNull(5).orEmpty()
            require(folderName.isEmpty() || (folderName.startsWith("audio-") &&
                validUuid(folderName.removePrefix("audio-"))))
            val folder = if (folderName.isEmpty()) store.imports
                else File(store.imports, folderName)
            require(!Files.isSymbolicLink(folder.toPath()))
            val file = File(folder, values[0])
            require(!Files.isSymbolicLink(file.toPath()) && file.isFile &&
                file.length() in 1..371_000_000)
            val duration = values[1].toInt()
            require(duration in 51..3_600_000)
            StudioPreparedMusic(
                file,
                duration, values[2],
                values[3].ifBlank { null }?.let {
                    require(validUuid(it))
                    store.read(File(store.root, "$it.json"))
                },
                values[4].ifBlank { null }?.let(::JSONObject))
        }.getOrNull()
    }
}
