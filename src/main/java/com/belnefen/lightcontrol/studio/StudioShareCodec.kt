/*
 * Packs a studio program into a shareable file and reads one back. encode builds a JSON payload
 * with shared and resolvedMarkers, then seal encrypts it with AES-GCM under the highest-numbered
 * key. decode goes through open, which uses keyId to tell plain JSON from a sealed file, resolves
 * the key named in the header and decrypts. A sealed file is a 14-byte header, a 12-byte nonce,
 * then ciphertext with a 16-byte tag.
 */
package com.belnefen.lightcontrol.studio

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import org.json.JSONObject

object StudioShareCodec {
    const val MAX_BYTES = 20_000_000
    /**
     * Nine bytes: eight ASCII characters and a NUL, so the version byte sits at index 9 and the
     * key id at 10 through 13.
     */
    private val magic = "YAOLIGHT\u0000".toByteArray(Charsets.UTF_8)
    private fun fail(): Nothing = throw StudioShareException("节目文件不完整、已被修改，或不是有效的妖光节目。")
    // Returns null for plain (unencrypted) JSON programs, otherwise the key id stored in the header.
    fun keyId(data: ByteArray): Long? {
        if (data.size > MAX_BYTES) fail()
        if (!data.take(magic.size).toByteArray().contentEquals(magic)) {
            // A plain file must start with '{' after any tab, newline, carriage return or space
            // bytes; an empty array fails here too.
            if (data.firstOrNull { it.toInt() !in listOf(9,10,13,32) }?.toInt() != '{'.code) fail()
            return null
        }
        // 42 is the 14-byte header, 12-byte nonce and 16-byte GCM tag, the smallest sealed file.
        if (data.size < 42) fail()
        if (data[9] != 1.toByte()) throw StudioShareException("这个节目使用了较新的加密格式，请更新妖光后打开。")
        // The id is read as unsigned 32 bits, so bytes ff ff ff ff give 4294967295; an id of zero
        // is rejected.
        return (ByteBuffer.wrap(data, 10, 4).int.toLong() and 0xffffffffL).takeIf { it != 0L } ?: fail()
    }
    // Layout: magic, format version, key id (authenticated header), then nonce and AES-GCM ciphertext.
    fun seal(plaintext: ByteArray, id: Long, key: ByteArray): ByteArray {
        if (key.size != 32 || id !in 1L..0xffffffffL || plaintext.size > MAX_BYTES - 42) fail()
        val header = ByteBuffer.allocate(14).put(magic).put(1).putInt(id.toInt()).array()
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        return header + nonce + (Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // The header is authenticated data, so changing the version or key id makes decryption
            // fail even though those bytes stay readable.
            updateAAD(header)
        }.doFinal(plaintext))
    }
    fun open(data: ByteArray, resolve: (Long) -> ByteArray): ByteArray {
        val id = keyId(data) ?: return data.copyOf()
        val key = resolve(id).takeIf { it.size == 32 } ?: throw StudioShareException("暂时无法读取节目密钥，请稍后重试。")
        return try {
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                // The nonce is bytes 14 to 25 and ciphertext with tag starts at 26; a wrong key,
                // altered byte or truncation all end in the same fail().
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data.copyOfRange(14, 26)))
                updateAAD(data.copyOfRange(0, 14))
            }.doFinal(data, 26, data.size - 26)
        } catch (e: Exception) { fail() }
    }
    fun decode(data: ByteArray, keys: StudioShareKeys): StudioProgram =
        StudioProgram.fromShare(JSONObject(String(open(data, keys::resolve), Charsets.UTF_8)))
    fun shared(p: StudioProgram): JSONObject {
        val j = p.json()
        val s = j.getJSONObject("song")
        checkProgram(listOf("title", "artist", "version").all { s.string(it).isNotBlank() })
        // schemaVersion is 3 when any clip has fadeCycleMs, else 2 when a clip has
        // minimumBrightness or a dynamic light curve exists, else 1.
        val out = JSONObject()
            .put("format", "belnefen-light-program")
            .put("schemaVersion", if (p.clips.any { it.fadeCycleMs != null }) 3 else if (p.clips.any { it.minimumBrightness != null } || p.dynamicLightCurve != null) 2 else 1)
            .put("song", s)
            .put("durationMs", p.durationMs)
            .put("clips", p.clips.map { it.json() }.jsonArray())
            .put("mainColor", j.getJSONObject("mainColor"))
            .put("style", j.string("style"))
        listOf("name", "repetitionGroups", "colorPalette", "dynamicLightCurve", "generationColorCount", "generationComplexity", "protectEditedClips").forEach {
            if (!j.isNull(it)) out.put(it, j.get(it))
        }
        // These styles are exported as soft, with the real name kept under templateStyle.
        if (j.string("style") in listOf("slowBreath", "colorTide", "beatBreath")) {
            out.put("templateStyle", j.string("style")).put("style", "soft")
        }
        p.bakedCurve()?.let { out.put("lightCurve", it.json()) }
        // Exported markers are tagged shared and lose originalTimeMs, so they no longer shadow
        // automatic markers.
        out.put("markers", resolvedMarkers(p).map {
            it.cloneJson().put("source", "shared").apply { remove("originalTimeMs") }
        }.jsonArray())
        return out
    }
    fun encode(p: StudioProgram, keys: StudioShareKeys): ByteArray {
        val (id, key) = keys.current()
        return seal(shared(p).toString().toByteArray(Charsets.UTF_8), id, key)
    }
    fun resolvedMarkers(p: StudioProgram, includeHidden: Boolean = false): List<JSONObject> {
        val input = p.markerInputSnapshot()
        val automatic = linkedMapOf<String, JSONObject>()
        val analysis = input.optJSONObject("analysis")
        for ((kind, values) in listOf(
            "onset" to analysis?.optJSONArray("onsetsMs"),
            "beat" to analysis?.optJSONArray("beatsMs"),
            "downbeat" to analysis?.optJSONObject("downbeats")?.optJSONArray("timesMs"),
        )) for (i in 0 until (values?.length() ?: 0)) {
            val sourceTime = values!!.getInt(i)
            // Analysis times are source times: with sourceStartMs 5000, a beat at 12000 becomes
            // playback 7000 with id auto-beat-12000.
            val playbackTime = sourceTime - p.sourceStartMs
            if (playbackTime !in 0..<p.durationMs) continue
            val id = "auto-$kind-$sourceTime"
            automatic[id] = JSONObject().put("id", id).put("timeMs", playbackTime).put("kind", kind).put("source", "automatic").put("originalTimeMs", playbackTime).put("hidden", false)
        }
        val edits = input.optJSONArray("markerEdits")?.objects().orEmpty()
        for (edit in edits) {
            val original = edit.optionalInt("originalTimeMs")
            // An edited automatic marker replaces nearby automatic markers of the same kind.
            if (edit.string("source") == "automatic" && original != null) {
                // Example: an edit of kind beat with originalTimeMs 7000 removes other automatic
                // beats at 6920 or 7100 but not one at 7150.
                val shadowed = automatic.values.filter {
                    it.string("source") == "automatic" &&
                        it.string("kind") == edit.string("kind") &&
                        it.string("id") != edit.string("id") &&
                        abs(it.integer("timeMs") - original) <= 100
                }.map { it.string("id") }
                shadowed.forEach(automatic::remove)
            }
            automatic[edit.string("id")] = edit.cloneJson()
        }
        // The range is checked again because edits can move markers; sorting by time then id gives
        // a fixed order.
        return automatic.values
            .filter { it.integer("timeMs") in 0..<p.durationMs && (includeHidden || !it.getBoolean("hidden")) }
            .sortedWith(compareBy<JSONObject> { it.integer("timeMs") }.thenBy { it.string("id") })
    }
}
