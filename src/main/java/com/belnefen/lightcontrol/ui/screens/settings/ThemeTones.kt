/*
 * Holds a theme's three custom colors, stores them in SharedPreferences, reads them back and
 * expands them into a full Material3 ColorScheme. load reads the saved primary, falls back to
 * derived tones for a missing secondary or accent, and records in the two Stored flags whether
 * each key existed. save always writes primary, and writes or removes the other two keys by those
 * flags, so a load followed by save keeps the same set of keys. scheme tunes primary in HSV and,
 * in dark mode, rebuilds tones that were not stored from the primary hue.
 */
package com.belnefen.lightcontrol.ui.screens.settings

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * ThemeTones — 主题的三个自定义色调。
 *
 * @param primary   强调主色（第一个颜色）
 * @param secondary 柔和底色（第二个颜色）
 * @param accent    点缀色（第三个颜色）
 * @param secondaryStored secondary 是否单独保存
 * @param accentStored    accent 是否单独保存
 */
data class ThemeTones(
    val primary: Color,
    val secondary: Color,
    val accent: Color,
    val secondaryStored: Boolean = true,
    val accentStored: Boolean = true,
) {
    /**
     * Writes through one editor, so every key changes in a single commit; the boolean flag is set
     * to true on every save.
     */
    fun save(context: android.content.Context) {
        val editor = context
            .getSharedPreferences("belnefen_theme_local", android.content.Context.MODE_PRIVATE)
            .edit()
            .putInt("selected_color_argb", primary.toArgb())
            .putBoolean("qa_green_reset_done", true)
        if (secondaryStored) {
            editor.putInt("secondary_color_argb", secondary.toArgb())
        } else {
            // Removing the key makes the next load report the tone as not stored, so dark-mode
            // scheme derives it again instead of using a saved value.
            editor.remove("secondary_color_argb")
        }
        if (accentStored) {
            editor.putInt("accent_color_argb", accent.toArgb())
        } else {
            editor.remove("accent_color_argb")
        }
        // apply commits in the background and does not report failure.
        editor.apply()
    }

    /**
     * 把自定义三色映射为完整 ColorScheme。
     * 主色 → primary 及背景 / 表面 / 文字的着色；secondary → secondary 与亮色下的 primaryContainer；
     * 点缀色 → tertiary 与暗色下的 outlineVariant。
     */
    fun scheme(dark: Boolean): ColorScheme {
        val base = if (dark) darkColorScheme() else lightColorScheme()

        fun Float.clamp(min: Float, max: Float): Float = coerceIn(min, max)

        // Clamp the primary color's saturation and brightness in HSV space.
        val rawPrimaryHsv = FloatArray(3).also { android.graphics.Color.colorToHSV(primary.toArgb(), it) }
        // Hue is kept, and saturation and value are clamped. For example, s=1, v=1 gives s=0.94
        // with v=0.98 in light mode or v=0.96 in dark mode. In dark mode, a value of 0.2 is raised
        // to 0.72.
        val primaryColor = Color(
            android.graphics.Color.HSVToColor(
                floatArrayOf(
                    rawPrimaryHsv[0],
                    rawPrimaryHsv[1].clamp(0.36f, 0.94f),
                    rawPrimaryHsv[2].clamp(if (dark) 0.72f else 0.58f, if (dark) 0.96f else 0.98f),
                ),
            ),
        )
        // Starts again from the original primary, not the clamped primaryColor, so the dark
        // derivation uses the same hue and saturation base as generate.
        val secHsv = FloatArray(3)
        android.graphics.Color.colorToHSV(primary.toArgb(), secHsv)
        val sat = secHsv[1].clamp(0.48f, 0.88f)
        // In dark mode, tones that are not stored explicitly are re-derived from the primary hue.
        val secondaryTone = if (dark && !secondaryStored) {
            // Same saturation rule as generate's secondary, but with brightness 0.74 instead of
            // 0.96. For example, sat 0.8 gives 0.8*0.52=0.416, which is inside 0.22..0.58.
            Color(android.graphics.Color.HSVToColor(floatArrayOf(
                secHsv[0], (sat * 0.52f).clamp(0.22f, 0.58f), 0.74f,
            )))
        } else secondary
        val accentTone = if (dark && !accentStored) {
            Color(android.graphics.Color.HSVToColor(floatArrayOf(
                secHsv[0], (sat * 1.08f).clamp(0.52f, 0.96f), 0.82f,
            )))
        } else accent
        val primaryOn = primaryColor.legible()
        val secondaryOn = secondaryTone.legible()
        val accentOn = accentTone.legible()

        // Opaque card color that the translucent container tones are layered on.
        val surfaceCard = if (dark) Color(0xFF171221) else Color.White
        val surfaceText = if (dark) Color.White.nativeMix(primaryColor, 0.06f)
            else Color(0.115f, 0.095f, 0.185f).nativeMix(primaryColor, 0.16f)
        // The container takes 24% alpha of the primary in dark mode and of the secondary tone in
        // light mode, laid over the card color.
        val primaryContainer = if (dark) primaryColor.copy(alpha = 0.24f).over(surfaceCard)
            else secondaryTone.copy(alpha = 0.24f).over(surfaceCard)
        val primaryContainerText = if (dark) Color.White else surfaceText
        val surfaceVariantText = if (dark) Color(0.82f, 0.80f, 0.90f).nativeMix(secondaryTone, 0.08f)
            else Color(0.33f, 0.30f, 0.43f).nativeMix(secondaryTone, 0.10f)

        // Roles not listed here keep their values from the stock light or dark scheme.
        return base.copy(
            primary = primaryColor,
            onPrimary = primaryOn,
            primaryContainer = primaryContainer,
            onPrimaryContainer = primaryContainerText,
            secondary = secondaryTone,
            onSecondary = secondaryOn,
            tertiary = accentTone,
            onTertiary = accentOn,
            background = if (dark) Color(0.05f, 0.05f, 0.085f).nativeMix(primaryColor, 0.18f)
                else Color.White.nativeMix(primaryColor, 0.07f),
            onBackground = surfaceText,
            surface = if (dark) Color(0.105f, 0.095f, 0.15f).nativeMix(primaryColor, 0.12f)
                else Color.White,
            onSurface = surfaceText,
            onSurfaceVariant = surfaceVariantText,
            outlineVariant = if (dark) primaryColor.nativeMix(accentTone, 0.35f).copy(alpha = 0.38f)
                else Color.White.copy(alpha = 0.78f),
        )
    }

    companion object {
        /**
         * Accepts exactly six hex digits after trimming and an optional leading '#'. Alpha is
         * forced to opaque, so "#1677ff" gives 0xFF1677FF, while "FFF", eight digits or non-hex
         * text give null.
         */
        fun parse(raw: String): Color? {
            val cleaned = raw.trim().removePrefix("#")
            return cleaned.takeIf { it.matches(Regex("[0-9a-fA-F]{6}")) }
                ?.toLong(16)
                ?.let { Color((0xFF000000L or it).toInt()) }
        }

        /**
         * The getter recomputes on each access from the same hex as the first preset; the !! holds
         * only because that literal passes parse.
         */
        val default: ThemeTones
            get() = parse("8B5CF6")!!.let(::generate)

        /**
         * 预设：紫 / 蓝 / 金 / 红 / 绿 / 粉 / 橙 / 青 / 靛 / 玫红。
         * 每个基色配一套 secondary（底色）+ accent（点缀）。
         */
        val presets: List<Pair<String, ThemeTones>> = listOf(
            "紫" to Triple("8B5CF6", "C4B5FD", "6D28D9"),
            "蓝" to Triple("1677FF", "93C5FD", "1D4ED8"),
            "金" to Triple("FFC400", "FDE68A", "B45309"),
            "红" to Triple("E53935", "FCA5A5", "B91C1C"),
            "绿" to Triple("22C55E", "86EFAC", "15803D"),
            "粉" to Triple("FF7AB6", "FBCFE8", "DB2777"),
            "橙" to Triple("FF8A00", "FDBA74", "C2410C"),
            "青" to Triple("00BFD8", "67E8F9", "0E7490"),
            "靛" to Triple("4F46E5", "A5B4FC", "3730A3"),
            "玫红" to Triple("C026D3", "F0ABFC", "86198F"),
        ).map { (name, hexes) ->
            val (primaryHex, secondaryHex, accentHex) = hexes
            // Presets give all three colors explicitly and keep the default Stored flags of true.
            name to ThemeTones(
                primary = parse(primaryHex)!!,
                secondary = parse(secondaryHex)!!,
                accent = parse(accentHex)!!,
            )
        }

        /** 由单一基色自动派生 secondary（降饱和柔和底） + accent（加饱和、较暗的点缀）。 */
        fun generate(primary: Color): ThemeTones {
            val hsv = FloatArray(3)
            android.graphics.Color.colorToHSV(primary.toArgb(), hsv)
            // For example, sat 0.3 is raised to 0.48. Secondary is then 0.48*0.52≈0.25, inside its
            // range, and accent is 0.48*1.08≈0.518, clamped up to 0.52.
            val sat = hsv[1].coerceIn(0.48f, 0.88f)

            fun tone(satScale: Float, minSat: Float, maxSat: Float, value: Float): Color =
                Color(
                    android.graphics.Color.HSVToColor(
                        floatArrayOf(hsv[0], (sat * satScale).coerceIn(minSat, maxSat), value),
                    ),
                )

            return ThemeTones(
                primary = primary,
                secondary = tone(0.52f, 0.22f, 0.58f, 0.96f),
                accent = tone(1.08f, 0.52f, 0.96f, 0.66f),
            )
        }

        /**
         * Reading falls back key by key, so a missing primary yields the default tones and a
         * missing secondary or accent yields the tones generated from the stored primary.
         */
        fun load(context: android.content.Context): ThemeTones {
            val prefs = context.getSharedPreferences("belnefen_theme_local", android.content.Context.MODE_PRIVATE)
            val defaultPrimary = default.primary.toArgb()
            val storedPrimary = prefs.getInt("selected_color_argb", defaultPrimary)
            val primary = Color(storedPrimary)
            // Matching the default primary reuses default rather than regenerating its tones.
            val derived = if (storedPrimary == defaultPrimary) default else generate(primary)
            return ThemeTones(
                primary = primary,
                secondary = Color(prefs.getInt("secondary_color_argb", derived.secondary.toArgb())),
                accent = Color(prefs.getInt("accent_color_argb", derived.accent.toArgb())),
                secondaryStored = prefs.contains("secondary_color_argb"),
                accentStored = prefs.contains("accent_color_argb"),
            )
        }
    }
}
