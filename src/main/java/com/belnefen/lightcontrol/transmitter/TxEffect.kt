/*
 * Pairs an effect id with its label, renaming three fixed-colour effects for display.
 */
package com.belnefen.lightcontrol.transmitter

data class TxEffect(
    val id: String,
    val label: String
) {
    val displayName: String
        get() = when (id) {
            "purpleflow" -> "固定色流光"
            "purplewave" -> "固定色波浪"
            "purplepulse" -> "固定色脉冲"
            else -> label
        }
}
