/*
 * Runs the rhythm engine against Robolectric's shadow AudioRecord, feeding it a synthetic signal
 * and collecting the samples and light frames it reports through callbacks. Without the microphone
 * permission, the engine reports one idle sample and sends no frames. Once the permission is
 * granted, a loud pulsing square wave must raise the level and light at least one frame above 60
 * in some channel. The engine is stopped and the audio source cleared after each test.
 */
package com.belnefen.lightcontrol.ui.screens.light

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.protocol.LightRgbColor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Rhythm mode: the microphone, read the way the engine reads it, drives the light frames. */
@RunWith(RobolectricTestRunner::class)
class LightRhythmAudioEngineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val engine = LightRhythmAudioEngine()

    @After
    fun down() {
        engine.stop()
        // The shadow's audio source is static, so it has to be cleared for later tests.
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun loudMusicLightsTheFramesAndNoMicPermissionSendsNone() {
        val frames = mutableListOf<LightRgbColor>()
        val samples = mutableListOf<LightRhythmAudioSample>()
        engine.start(app, "峰值闪烁", LightRgbColor(240, 0, 86), 100, onSample = { samples += it },
            onLightFrame = { color, _ -> frames += color })
        // Refused: one idle sample that says why, and no frame.
        assertEquals(1, samples.size)
        assertTrue(!samples[0].isRunning && "麦克风" in samples[0].status)
        assertTrue(frames.isEmpty())

        // The permission is granted before the second start, which is the one expected to run.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var phase = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // A short real sleep paces each buffer read.
                Thread.sleep(5)
                // A loud 172 Hz square wave with a beat every few buffers.
                val loud = (phase++ / 4) % 2 == 0
                for (i in 0 until sizeInShorts) {
                    // The sign flips every 128 samples, a 256-sample period; the amplitude
                    // switches between 30000 and 2000 every four buffers, giving loud and quiet
                    // stretches.
                    audioData[offsetInShorts + i] = (if ((i / 128) % 2 == 0) 1 else -1).let { (it * if (loud) 30000 else 2000).toShort() }
                }
                return sizeInShorts
            }
        })
        engine.start(app, "峰值闪烁", LightRgbColor(240, 0, 86), 100, onSample = { samples += it },
            onLightFrame = { color, _ -> frames += color })
        // Frames arrive asynchronously, so the test polls in real time for up to 10 s and idles
        // the main looper between checks so that work posted to it runs.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline && frames.none { maxOf(it.red, it.green, it.blue) > 60 }) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        }
        assertTrue(samples.any { it.isRunning && it.level > 0f })
        assertTrue("frames: $frames", frames.any { maxOf(it.red, it.green, it.blue) > 60 })
    }
}
