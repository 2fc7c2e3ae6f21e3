/*
 * Shortens a name matching the default A3 advertising pattern to "LEDnetWF-" plus its last four
 * characters, unless a guard in resolve keeps the name unchanged.
 */
package com.belnefen.lightcontrol.devices

import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

object A3DisplayName {
    private val defaultName = Regex("^LEDnetWF[0-9A-F]{2}00A3[0-9A-F]{6}$", RegexOption.IGNORE_CASE)

    fun resolve(
        candidate: String,
        verifiedA3: Boolean,
        broadcastName: String? = null,
        custom: Boolean = false
    ): String {
        if (!verifiedA3 || custom || !defaultName.matches(candidate)) return candidate
        if (broadcastName != null && !candidate.equals(broadcastName, ignoreCase = true)) return candidate
        // For example, a matching candidate ending in "abcdef" yields "LEDnetWF-CDEF".
        val suffix = candidate.takeLast(4).uppercase(Locale.ROOT)
        return "LEDnetWF-$suffix"
    }
}
