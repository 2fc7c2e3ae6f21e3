package com.belnefen.lightcontrol.data.party

import android.content.Context
import android.media.MediaPlayer
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The party programs on this phone: the owner's own programs in files/party/programs (one JSON
 * file each, with its music beside it) and the programs fetched from rooms in cache/party. A
 * program's id is the fingerprint of its bytes, so owner and members name the same file alike.
 */
internal class PartyProgramLibrary(context: Context) {
    private val own = File(context.filesDir, "party/programs")
    private val cache = File(context.cacheDir, "party")

    fun load(): List<PartyLocalProgram> =
        (own.listFiles { file -> file.name.endsWith(".json") } ?: emptyArray())
            .sortedWith(FileNameComparator())
            .mapNotNull { file ->
                runCatching {
                    val bytes = file.readBytes()
                    val json = JSONObject(String(bytes, Charsets.UTF_8))
                    PartyLocalProgram(
                        id = fingerprint(bytes),
                        localId = file.nameWithoutExtension,
                        program = parse(bytes),
                        bytes = bytes,
                        audio = json.optString("audio").takeIf(String::isNotBlank)?.let { File(own, it) },
                        audioStart = json.optInt("audioStartMs", 0),
                    )
                }.getOrNull()
            }

    fun refresh(): List<PartyLocalProgram> = load()

    fun cached(id: String): PartyProgram? =
        File(cache, "$id.json").takeIf(File::isFile)?.let { runCatching { parse(it.readBytes()) }.getOrNull() }

    fun load(id: String): PartyProgram? = load().firstOrNull { it.id == id }?.program ?: cached(id)

    fun stage(target: PartyRealtimeState, bytes: ByteArray): PartyCacheStage =
        stageCache(bytes, target.programId) {}

    fun stageCache(bytes: ByteArray, id: String, checkpoint: () -> Unit): PartyCacheStage {
        // The bytes must be the program the room names and must parse before anything is kept.
        require(fingerprint(bytes) == id)
        val program = parse(bytes)
        PartyHostJournal.ensureDirectory(cache)
        checkpoint()
        val temporary = File(cache, "$id.json.part")
        temporary.writeBytes(bytes)
        return PartyCacheStage(program, temporary, File(cache, "$id.json"))
    }

    /** Keeps the newest cached programs and the one in use. */
    fun trimCache(keep: String, checkpoint: () -> Unit) {
        val files = (cache.listFiles() ?: return).sortedByDescending(File::lastModified)
        files.drop(CACHE_LIMIT).filter { it.name != "$keep.json" }.forEach {
            checkpoint()
            it.delete()
        }
    }

    /** Opens the program's music once, so a file that cannot play fails before the room starts. */
    fun prepare(item: PartyLocalProgram) {
        val probe = MediaPlayer()
        try {
            probe.setDataSource(item.audio!!.path)
            probe.prepare()
        } finally {
            probe.release()
        }
    }

    companion object {
        private const val CACHE_LIMIT = 20

        fun fingerprint(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** {"name", "durationMs", "cues": [[timeMs, rgb, effect, periodMs], ...]} */
        fun parse(bytes: ByteArray): PartyProgram {
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            val rows = json.optJSONArray("cues") ?: JSONArray()
            val cues = (0 until rows.length()).map {
                val row = rows.getJSONArray(it)
                PartyCue(row.getInt(0), row.getInt(1), row.optInt(2, 0), row.optInt(3, 1000))
            }.sortedBy(PartyCue::time)
            require(cues.isNotEmpty())
            return PartyProgram(json.optString("name", "未命名节目"), json.getInt("durationMs"), cues)
        }
    }
}

/** The "put" request that hands a program to the room: its id and its bytes in Base64. */
internal fun PartyLocalProgram.uploadFields(): JSONObject =
    JSONObject().put("id", id).put("data", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP))
