/*
 * An immutable bundle of sign display settings (text, colours, motion, LED, scene and logo
 * options), each with a default. The computed properties measure and check the text for the
 * editor. The json method writes every field under its own name, and parse reads them back. Any
 * key parse does not find falls back to the default instance's value, and present values must pass
 * range or whitelist checks. The companion also holds fixed preset names, colour swatches and the
 * drafts each preset builds on top of the defaults.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import kotlin.text.Charsets.UTF_8
import org.json.JSONObject

/**
 * Every property has a default, so SignDraft() is a complete draft; preset and parse both start
 * from it and override only some fields.
 */
data class SignDraft(
    val text: String = "世界和平",
    val fontSize: Float = 80f,
    val font: String = "sans-serif",
    val bold: Boolean = true,
    val foreground: String = "#00FFFF",
    val background: String = "#001122",
    val outlineColor: String = "#000000",
    val scrolling: Boolean = true,
    val direction: String = "left",
    val speed: Float = 0.7f,
    val dots: Boolean = true,
    val glow: Boolean = true,
    val outline: Boolean = false,
    val blinking: Boolean = false,
    val particles: Boolean = false,
    val image: String = "",
    val imageDim: Float = 0.35f,
    val glowStrength: Float = 130f,
    val rainbow: Boolean = false,
    val ledInverted: Boolean = false,
    val ledScale: Float = 87.5f,
    val ledOpacity: Float = 20f,
    val hardBlink: Boolean = true,
    val scene: String = "",
    val sceneMoves: Boolean = true,
    val sceneSpeed: Float = 1f,
    val logo: String = "",
    val logoShown: Boolean = true,
    val logoSize: Float = 20f,
    val logoOpacity: Float = 80f,
    val logoX: Float = 0.5f,
    val logoY: Float = 0.5f
) {
    /**
     * Counts extended grapheme clusters rather than UTF-16 chars, so a surrogate pair or a base
     * letter with combining marks counts as one; for example, "e" followed by a combining acute
     * accent gives 1, not 2.
     */
    val characterCount: Int get() = grapheme.findAll(text).count()
    /**
     * Any line or paragraph separator becomes a space before trimming; for example, "A\r\nB\n"
     * gives "A  B", because \r and \n are replaced one by one.
     */
    val displayText: String get() = text.replace(newline, " ").trim()
    /**
     * Returns null when the text is acceptable, otherwise a message for the editor; checks run in
     * order, so empty text is reported before length.
     */
    val validation: String? get() {
        val displayValue = text.replace(newline, " ").trim()
        if (displayValue.isEmpty()) return "输入话语或艺人名字后即可展示"
        // The byte size is taken from the raw text, newlines included, not from the trimmed
        // display value.
        val bytes = text.toByteArray(UTF_8).size
        // Either limit fails the draft. 200 three-byte CJK characters make only 600 bytes, so the
        // byte cap matters only for clusters built from many code points.
        if (characterCount > 200 || bytes > 8192) return "内容较长，请精简到 200 字以内"
        return null
    }

    // Floats are stored boxed so they serialize with their Float representation
    fun json(): JSONObject = JSONObject().apply {
        // Keys match the names parse reads, so parse(d.json()) rebuilds a draft equal to d
        // whenever d's values are within parse's ranges and whitelists.
        put("text", text); put("fontSize", fontSize); put("font", font); put("bold", bold)
        put("foreground", foreground); put("background", background); put("outlineColor", outlineColor); put("scrolling", scrolling); put("direction", direction)
        put("speed", speed); put("dots", dots); put("glow", glow); put("outline", outline)
        put("blinking", blinking); put("particles", particles); put("image", image); put("imageDim", imageDim)
        put("glowStrength", glowStrength); put("rainbow", rainbow); put("ledInverted", ledInverted); put("ledScale", ledScale); put("ledOpacity", ledOpacity); put("hardBlink", hardBlink)
        put("scene", scene); put("sceneMoves", sceneMoves); put("sceneSpeed", sceneSpeed)
        put("logo", logo); put("logoShown", logoShown); put("logoSize", logoSize); put("logoOpacity", logoOpacity); put("logoX", logoX); put("logoY", logoY)
    }

    companion object {
        /**
         * \X matches one extended grapheme cluster per match.
         */
        private val grapheme = Regex("\\X")
        /**
         * Covers CR, LF, vertical tab, form feed, next line, and the Unicode line and paragraph
         * separators.
         */
        private val newline = Regex("[\\r\\n\\u000B\\u000C\\u0085\\u2028\\u2029]")
        val presets = listOf("钛空脉冲", "花光新生", "雨夜回声", "落日声浪", "经典", "霓虹", "紧急", "警示", "欢迎")
        val swatches = listOf("#FF0000","#00FF00","#0000FF","#FFFF00","#FF00FF","#00FFFF","#FFFFFF","#000000","#FF8000","#8000FF","#FF0080","#80FF00","#0080FF","#FF8080","#80FF80","#8080FF","#FFFF80","#FF80FF")
        /**
         * Any name not matched, including one absent from presets, yields the plain default draft.
         */
        fun preset(name: String): SignDraft = when (name) {
            "经典" -> SignDraft(text = "世界和平", font = "monospace", foreground = "#FF0000", background = "#000000", speed = 1f, blinking = false, glowStrength = 80f, ledScale = 100f)
            "霓虹" -> SignDraft(text = "彼此圆满", fontSize = 70f, speed = 0.6f, blinking = true, glowStrength = 150f, ledScale = 75f, ledOpacity = 15f)
            "紧急" -> SignDraft(fontSize = 85f, foreground = "#FF0000", background = "#FFFF00", speed = 0.8f, blinking = true, glowStrength = 120f, ledScale = 100f, ledOpacity = 25f)
            "警示" -> SignDraft(text = "彼此圆满", fontSize = 85f, foreground = "#FF0000", background = "#FFFF00", speed = 1.2f, blinking = true, glowStrength = 120f, ledScale = 100f, ledOpacity = 30f)
            "花光新生" -> SignDraft(text = "爱让一切复活", fontSize = 84f, bold = false, foreground = "#FFB0B7", background = "#321323", scrolling = false, speed = 1f, dots = false, glowStrength = 140f, ledScale = 100f, scene = "blossom")
            "雨夜回声" -> SignDraft(text = "彼此圆满", fontSize = 84f, bold = false, foreground = "#FF46C0", background = "#081428", scrolling = false, speed = 1f, dots = false, glowStrength = 140f, ledScale = 100f, scene = "rain")
            "落日声浪" -> SignDraft(text = "世界和平", fontSize = 84f, bold = false, foreground = "#FFD1A1", background = "#28102E", scrolling = false, speed = 1f, dots = false, glowStrength = 140f, ledScale = 100f, scene = "sunset")
            "钛空脉冲" -> SignDraft(text = "世界和平", fontSize = 84f, bold = false, foreground = "#B7FF3B", background = "#0B190F", scrolling = false, speed = 1f, dots = false, glowStrength = 140f, ledScale = 100f, scene = "titan")
            else -> SignDraft()
        }
        /**
         * Throws rather than clamping. A missing "text" key makes getString throw JSONException, a
         * failed require throws IllegalArgumentException, and a non-numeric value under a numeric
         * key fails the Number cast.
         */
        fun parse(j: JSONObject): SignDraft {
            val d = SignDraft()
            val text = j.getString("text")
            // This cap is 65,536 bytes, looser than the 8,192 bytes validation reports, so a
            // parsed draft can still be flagged by validation.
            require(text.toByteArray(UTF_8).size <= 65_536)
            // An absent key uses the fallback, and a present one must be finite and inside the
            // range; for example, speed 2.5 fails against 0.02..2, while an absent speed becomes
            // 0.7.
            fun number(key: String, fallback: Float, range: ClosedFloatingPointRange<Float>) =
                (if (j.has(key)) (j.get(key) as Number).toFloat() else fallback).also { require(it.isFinite() && it in range) }
            // Only a # followed by exactly six hex digits passes; "#0F0" and "00FF00" both fail.
            fun color(key: String, fallback: String) = j.optString(key, fallback).also { require(it.matches(Regex("#[0-9A-Fa-f]{6}"))) }
            // Fonts, directions and scenes must match their lists exactly; image and logo must be
            // empty or a 36-character name of lowercase hex digits and dashes ending in .png, .jpg
            // or .jpeg.
            return d.copy(text = text, fontSize = number("fontSize", d.fontSize, 20f..200f),
                font = j.optString("font", d.font).also { require(it in listOf("monospace","sans-serif","serif","Arial","Helvetica","Times","Courier","Georgia","Verdana")) },
                bold = j.optBoolean("bold", d.bold), foreground = color("foreground", d.foreground), background = color("background", d.background), outlineColor = color("outlineColor", d.outlineColor),
                scrolling = j.optBoolean("scrolling", d.scrolling), direction = j.optString("direction", d.direction).also { require(it in listOf("left","right","up","down")) },
                speed = number("speed", d.speed, 0.02f..2f), dots = j.optBoolean("dots", d.dots),
                glow = j.optBoolean("glow", d.glow), outline = j.optBoolean("outline", d.outline), blinking = j.optBoolean("blinking", d.blinking), particles = j.optBoolean("particles", d.particles),
                image = j.optString("image", d.image).also { require(it.isEmpty() || it.matches(Regex("[a-f0-9-]{36}\\.(?:png|jpg|jpeg)"))) },
                imageDim = number("imageDim", d.imageDim, 0f..0.9f), glowStrength = number("glowStrength", d.glowStrength, 0f..200f), rainbow = j.optBoolean("rainbow", d.rainbow), ledInverted = j.optBoolean("ledInverted", d.ledInverted),
                ledScale = number("ledScale", d.ledScale, 25f..250f), ledOpacity = number("ledOpacity", d.ledOpacity, 10f..100f), hardBlink = j.optBoolean("hardBlink", d.hardBlink),
                scene = j.optString("scene", d.scene).also { require(it in listOf("", "titan", "blossom", "rain", "sunset")) }, sceneMoves = j.optBoolean("sceneMoves", d.sceneMoves), sceneSpeed = number("sceneSpeed", d.sceneSpeed, 0.4f..1.6f),
                logo = j.optString("logo", d.logo).also { require(it.isEmpty() || it.matches(Regex("[a-f0-9-]{36}\\.(?:png|jpg|jpeg)"))) }, logoShown = j.optBoolean("logoShown", d.logoShown),
                logoSize = number("logoSize", d.logoSize, 5f..50f), logoOpacity = number("logoOpacity", d.logoOpacity, 10f..100f),
                logoX = number("logoX", d.logoX, 0f..1f), logoY = number("logoY", d.logoY, 0f..1f))
        }
    }
}
