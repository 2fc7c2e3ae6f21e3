package com.belnefen.lightcontrol.ui.screens.home

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decodes the asset's image; yields null when there is no asset or it can't be read. */
internal suspend fun loadHomeBackgroundBitmap(asset: HomeBackgroundAsset?, context: Context): ImageBitmap? =
    if (asset == null) null else runCatching {
        // A failed open or decode, or an exception, gives null. The stream is closed in every
        // case.
        context.contentResolver.openInputStream(Uri.parse(asset.uri)).use { input ->
            BitmapFactory.decodeStream(input)
        }?.asImageBitmap()
    }.getOrNull()
