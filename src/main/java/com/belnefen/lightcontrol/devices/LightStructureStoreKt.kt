/*
 * Exposes a LightStructureBinding through Compose; without a provider, reads get an empty binding
 * whose save does nothing.
 */
@file:JvmName("LightStructureStoreKt")

package com.belnefen.lightcontrol.devices

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

internal val LocalLightStructureBinding: ProvidableCompositionLocal<LightStructureBinding> =
    compositionLocalOf { LightStructureBinding() }
