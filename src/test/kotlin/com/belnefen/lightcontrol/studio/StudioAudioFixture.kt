package com.belnefen.lightcontrol.studio

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.exp
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Mono 16-bit PCM at 8 kHz: a 440 Hz tone struck every [beatMs] over a quiet 220 Hz hum, for [seconds]. */
fun clickTrack(seconds: Int, beatMs: Int = 500): ByteArray {
    val rate = 8000
    val pcm = ByteBuffer.allocate(rate * seconds * 2).order(ByteOrder.LITTLE_ENDIAN)
    repeat(rate * seconds) { i ->
        val sinceBeat = (i * 1000L / rate % beatMs) / 1000.0
        val hum = 800 * sin(2 * Math.PI * 220 * i / rate)
        pcm.putShort((14000 * exp(-sinceBeat * 25) * sin(2 * Math.PI * 440 * i / rate) + hum).toInt().toShort())
    }
    return pcm.array()
}

/** Lets Robolectric's media shadows read [file] as the PCM track [pcm] (8 kHz mono), as a phone's decoder would. */
fun shadowAudio(file: File, pcm: ByteArray) {
    val source = DataSource.toDataSource(file.path)
    val durationMs = pcm.size / 2 * 1000L / 8000
    val format = MediaFormat.createAudioFormat("audio/raw", 8000, 1).apply { setLong(MediaFormat.KEY_DURATION, durationMs * 1000) }
    ShadowMediaExtractor.addTrack(source, format, pcm)
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
    ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(durationMs.toInt(), 0))
}

/** Media extractor that, as a phone's does, reads any plain PCM WAV file it is pointed at. */
@Implements(MediaExtractor::class)
class WavFileExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        val bytes = File(path).takeIf { it.isFile }?.readBytes()
        if (bytes != null && bytes.size > 44 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") {
            val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val format = MediaFormat.createAudioFormat("audio/raw", header.getInt(24), header.getShort(22).toInt())
            addTrack(DataSource.toDataSource(path), format, bytes.copyOfRange(44, bytes.size))
        }
        super.setDataSource(path)
    }
}
