/*
 * Connects the fixed top bar's back, image-popover, favorites and save actions to state that the
 * caller holds. Opening the popover or favorites only sets the matching visibility flag to true,
 * and whatever reads those flags has to close them. Saving passes the current effect, mode, color,
 * brightness and speed state, along with the store and preferences, to
 * lightHomeSaveCurrentFavorite, and then shows a short toast.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.ydp.YdpState

internal class LightHomeTopBarContent(
    private val onBack: () -> Unit,
    private val imagePopoverVisible: MutableState<Boolean>,
    private val favoritesVisible: MutableState<Boolean>,
    private val selectedEffect: MutableState<String>,
    private val availableEffectPresets: List<LightEffectPreset>,
    private val selectedMode: MutableState<LightPanelMode>,
    private val ydpLiveState: YdpState?,
    private val selectedColor: MutableState<String>,
    private val lightFavoriteStore: LightFavoriteStore,
    private val brightness: MutableFloatState,
    private val speed: MutableFloatState,
    private val favoritePrefs: SharedPreferences,
    private val context: Context,
    private val savedEffectStatus: MutableState<String>,
    private val localActionStatus: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        LightControlFixedTopBar(
            onBack = onBack,
            onImagePopoverOpen = { imagePopoverVisible.value = true },
            onFavoritesOpen = { favoritesVisible.value = true },
            onSave = {
                lightHomeSaveCurrentFavorite(
                    selectedEffect = selectedEffect,
                    presets = availableEffectPresets,
                    ydpLiveState = ydpLiveState,
                    selectedMode = selectedMode,
                    selectedColor = selectedColor,
                    store = lightFavoriteStore,
                    brightness = brightness,
                    speed = speed,
                    favoritePrefs = favoritePrefs,
                    savedEffectStatus = savedEffectStatus,
                    localActionStatus = localActionStatus,
                )
                Toast.makeText(context, localActionStatus.value, Toast.LENGTH_SHORT).show()
            },
        )
    }
}
