/*
 * Zero-argument click action that hands its stored label to the selection callback.
 */
package com.belnefen.lightcontrol

private class LightRhythmModeSelectAction(
    private val onSelectedMode: (String) -> Unit,
    private val label: String,
) : () -> Unit {

    override fun invoke() = onSelectedMode(label)

}
