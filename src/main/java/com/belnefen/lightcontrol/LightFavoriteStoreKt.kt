@file:JvmName("LightFavoriteStoreKt")

package com.belnefen.lightcontrol

import androidx.compose.runtime.compositionLocalOf

/**
 * The default ignores both arguments, so calls without a provider do nothing.
 */
internal val LocalLightFavoriteAction = compositionLocalOf<(String, String) -> Unit> { { _, _ -> } }
