/*
 * Builds phone-side light effects: kinds maps each effect key to its display label, and frames
 * turns a key and three hex colours into a fixed sequence of colour, brightness and duration
 * steps. scaled dims one hex colour by a brightness, and intervalMs maps a speed to a millisecond
 * interval.
 */
package com.belnefen.lightcontrol.transmitter

import kotlin.math.roundToInt

object TxPhoneEffects {
    val kinds = linkedMapOf(
        "breath" to "呼吸",
        "flash" to "闪烁",
        "gradient" to "渐变",
        "meteor" to "流星",
        "wave" to "波浪",
        "galaxy" to "星河",
    )

    /**
     * Speed is clamped to 1..100 and lowers the interval linearly, e.g. 50 gives 0.18 - 0.055 =
     * 0.125 s, returned as 125; 100 gives 70.
     */
    fun intervalMs(speed: Int): Int = ((0.18 - speed.coerceIn(1, 100) / 100.0 * 0.11).coerceAtLeast(0.045) * 1000).roundToInt()

    /**
     * Reads three two-character hex pairs from txHex's result and multiplies each by the clamped
     * brightness, e.g. FF8000 at 0.5 gives 804000.
     */
    fun scaled(color: String, brightness: Double): String {
        val hex = txHex(color)
        val factor = brightness.coerceIn(0.0, 1.0)
        return (0..2).joinToString("") { index ->
            val channel = hex.substring(index * 2, index * 2 + 2).toInt(16)
            "%02X".format((channel * factor).roundToInt())
        }
    }

    fun frames(kind: String, base: String, pink: String, purple: String): List<TxPhoneFrame> {
        // The results are discarded, so every input colour passes through txHex before any frame
        // is built.
        listOf(base, pink, purple).forEach { txHex(it) }
        val blue = "007AFF"
        val cyan = "32ADE6"
        val systemPurple = "AF52DE"
        fun frame(color: String, brightness: Double, duration: Double) = TxPhoneFrame(color, brightness, duration)
        // Only keys listed in kinds have a branch; any other kind throws IllegalStateException.
        return when (kind) {
            "breath" -> listOf(0.08, 0.18, 0.32, 0.48, 0.66, 0.84, 1.0, 0.84, 0.66, 0.48, 0.32, 0.18).map { frame(base, it, 1.15) }
            "flash" -> listOf(frame(base, 1.0, 1.0), frame(base, 0.0, 0.72))
            "gradient" -> listOf(frame(base, 0.96, 1.0), frame(pink, 0.92, 1.0), frame(blue, 0.88, 1.0), frame(cyan, 0.88, 1.0), frame(systemPurple, 0.94, 1.0))
            "meteor" -> listOf(frame(base, 0.0, 0.35), frame("FFFFFF", 1.0, 0.22), frame(base, 0.84, 0.24), frame(base, 0.36, 0.30), frame(base, 0.10, 0.48), frame(blue, 0.0, 0.58))
            "wave" -> listOf(frame(blue, 0.38, 0.80), frame(cyan, 0.66, 0.80), frame(base, 0.92, 0.80), frame(pink, 0.66, 0.80), frame(systemPurple, 0.42, 0.80))
            "galaxy" -> listOf(frame(purple, 0.72, 0.70), frame("FFFFFF", 0.96, 0.18), frame(pink, 0.62, 0.62), frame(blue, 0.88, 0.24), frame(systemPurple, 0.52, 0.76))
            else -> error("不支持的手机灯效")
        }
    }
}
