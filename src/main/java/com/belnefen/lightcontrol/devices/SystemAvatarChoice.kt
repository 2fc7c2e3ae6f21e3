/*
 * Zero-argument callback passing a HomeBackgroundAsset built from uri to onChoose each time it
 * runs.
 */
package com.belnefen.lightcontrol.devices

import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset

internal class SystemAvatarChoice(
    private val onChoose: (HomeBackgroundAsset) -> Unit,
    private val uri: String,
) : () -> Unit {
    override fun invoke() = onChoose(HomeBackgroundAsset(uri))
}
