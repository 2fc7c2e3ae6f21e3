/*
 * Holds one profile's list of named colors and its set of effect actions. It checks them against
 * fixed limits and turns the differences from a baseline into text commands. parse reads JSON for
 * an expected profile and validates the result before returning it. commands validates both sides,
 * requires the same profile and revision, and emits COUNT, COLOR, ACTION and EFFECTCOLOR lines in
 * that order. matchesDraft compares two configurations after passing keys through normalizeKey and
 * colors through txHex.
 */
package com.belnefen.lightcontrol.transmitter

import org.json.JSONObject

data class TxConfiguration(
    val profile: String,
    val revision: Long,
    val colors: List<TxConfigColor>,
    val actions: List<TxConfigAction>
) {
    fun validate() {
        // The profile must be a key in one of the inner maps of TxProducts.profiles, and the
        // revision must fit in 32 unsigned bits.
        require(profile in TxProducts.profiles.values.flatMap { it.keys } && revision in 0L..0xffffffffL)
        require(colors.size in 9..15 && actions.size == ACTION_IDS.size)
        // Together with the size check above, set equality means each action id appears exactly
        // once.
        require(actions.map { it.id }.toSet() == ACTION_IDS)
        colors.forEach {
            // The limit counts UTF-8 bytes, not characters, so eight three-byte characters already
            // reach 24.
            require(it.name.toByteArray(Charsets.UTF_8).size in 1..24 && it.name.none(Char::isISOControl))
            txHex(it.color)
        }
        // Each key is a single character; "-" means no key and may repeat.
        val keys = (colors.map(TxConfigColor::key) + actions.map(TxConfigAction::key)).map(::normalizeKey)
        // Keys "A" and "a" both normalize to "a" and fail the duplicate check, while any number of
        // "-" entries pass.
        require(keys.all { it.matches(Regex("[a-z0-9-]")) } && keys.filter { it != "-" }.distinct().size == keys.count { it != "-" }) {
            "名称或快捷键无效，快捷键不能重复"
        }
        // Only the three FIXED_IDS actions carry a color; every other action must have none.
        actions.forEach { action ->
            if (action.id in FIXED_IDS) txHex(requireNotNull(action.color)) else require(action.color == null)
        }
    }

    fun commands(baseline: TxConfiguration): List<String> {
        validate(); baseline.validate()
        require(profile == baseline.profile && revision == baseline.revision)
        val result = mutableListOf<String>()
        // Indexes past the end of the baseline list get null from getOrNull, so those colors are
        // always sent.
        if (colors.size != baseline.colors.size) result += "COUNT $profile ${colors.size}"
        colors.forEachIndexed { index, color ->
            if (color != baseline.colors.getOrNull(index)) {
                // The name is sent as uppercase hex of its UTF-8 bytes, so "Red" becomes 526564.
                result += "COLOR $profile $index ${normalizeKey(color.key)} ${txHex(color.color)} " +
                    color.name.toByteArray(Charsets.UTF_8).joinToString("") { "%02X".format(it.toInt() and 0xff) }
            }
        }
        actions.forEach { action ->
            val old = baseline.actions.single { it.id == action.id }
            if (normalizeKey(action.key) != normalizeKey(old.key)) {
                result += "ACTION $profile ${action.id} ${normalizeKey(action.key)}"
            }
            // Both sides are compared in txHex form, so a color that differs only in formatting
            // emits nothing.
            if (action.color != null && txHex(action.color) != old.color?.let(::txHex)) {
                result += "EFFECTCOLOR $profile ${action.id} ${txHex(action.color)}"
            }
        }
        return result
    }

    /**
     * Revision is ignored; colors must match in order, while actions are sorted by id so their
     * order does not matter.
     */
    fun matchesDraft(other: TxConfiguration): Boolean =
        profile == other.profile &&
        colors.map { it.copy(color = txHex(it.color), key = normalizeKey(it.key)) } ==
            other.colors.map { it.copy(color = txHex(it.color), key = normalizeKey(it.key)) } &&
        actions.map { it.copy(key = normalizeKey(it.key), color = it.color?.let(::txHex)) }.sortedBy(TxConfigAction::id) ==
            other.actions.map { it.copy(key = normalizeKey(it.key), color = it.color?.let(::txHex)) }.sortedBy(TxConfigAction::id)

    companion object {
        val ACTION_IDS = setOf("hold","fastflash","breath","chase","alternate","purpleflow","purplewave","purplepulse","rainbow","rgb","off")
        val FIXED_IDS = setOf("purpleflow","purplewave","purplepulse")

        fun parse(j: JSONObject, expected: String): TxConfiguration {
            require(j.txInt("schema", 2..2) == 2 && j.txText("profile") == expected)
            return TxConfiguration(
                expected,
                j.txLong("revision", 0..0xffffffffL),
                j.getJSONArray("colors").txObjects(15).map {
                    // The key is read with getString, and an empty key later normalizes to "-".
                    TxConfigColor(it.txText("name"), txHex(it.txText("color")), it.getString("key"))
                },
                j.getJSONArray("actions").txObjects(11).map {
                    TxConfigAction(it.txText("id"), it.getString("key"), if (it.isNull("color")) null else txHex(it.txText("color")))
                }
            ).also(TxConfiguration::validate)
        }
        // For example, "" becomes "-" and "Q" becomes "q".
        fun normalizeKey(value: String): String = value.lowercase().ifEmpty { "-" }
    }
}
