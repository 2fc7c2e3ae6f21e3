/*
 * Stand-in for Light Studio's part of the backend: the share-key list (business API) and the
 * samples service (its manifest and each sample's audio, a short WAV made here). The key list and
 * the samples are made once per backend and kept in memory.
 */
package com.belnefen.lightcontrol.stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Base64
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

fun Backend.studioRoutes() {
    val keyID = 2L
    val key = ByteArray(32).also(SecureRandom()::nextBytes)
    val samples = listOf("sample-pulse" to "节拍示例", "sample-tide" to "潮汐示例")
    val audio = samples.associate { (id, _) -> id to wav(seconds = 3, hz = if (id == "sample-pulse") 440.0 else 330.0) }

    route("GET", "/2/api/v1/light-studio/share-key") {
        Backend.ok(JSONObject().put("keys", JSONArray().put(
            JSONObject().put("keyID", keyID).put("key", Base64.getEncoder().encodeToString(key))
        )))
    }
    route("GET", "/light-studio-samples/[^/]+/manifest.json") {
        Backend.json(JSONObject().put("schemaVersion", 1).put("programs", JSONArray(samples.map { (id, title) ->
            JSONObject().put("id", id).put("title", title).put("artist", "Belnefen").put("version", "1")
                .put("audioURL", "$url/light-studio-samples/audio/$id.wav")
        })))
    }
    for (method in listOf("HEAD", "GET")) route(method, "/light-studio-samples/audio/([^/]+)\\.wav") { call ->
        val bytes = audio[call.groups[0]] ?: return@route Backend.error(404, "NOT_FOUND", "no such sample")
        val response = MockResponse().setResponseCode(200).setHeader("Content-Type", "audio/wav")
        if (method == "GET") response.setBody(Buffer().write(bytes)) else response.setHeader("Content-Length", bytes.size)
    }
}

/** A mono 16-bit 8 kHz WAV of a tone struck twice a second. */
private fun wav(seconds: Int, hz: Double): ByteArray {
    val rate = 8000
    val samples = ByteBuffer.allocate(rate * seconds * 2).order(ByteOrder.LITTLE_ENDIAN)
    repeat(rate * seconds) { i ->
        val t = i.toDouble() / rate
        val decay = kotlin.math.exp(-(t % 0.5) * 12)
        samples.putShort((12000 * decay * sin(2 * PI * hz * t)).toInt().toShort())
    }
    val data = samples.array()
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data.size)
    return ByteArrayOutputStream().apply { write(header.array()); write(data) }.toByteArray()
}
