/*
 * Runs the sign store's image import and turns any thrown exception into a failed Result.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import android.content.Context
import android.net.Uri

/**
 * The logo flag is passed unchanged to importImage.
 */
internal suspend fun importSignImageResult(store: SignStore, context: Context, uri: Uri, logo: Boolean): Result<String> =
    runCatching { store.importImage(context, uri, logo) }
