package com.belnefen.lightcontrol.ui.screens.sign

import androidx.compose.runtime.MutableState

/**
 * Lists labels of images whose path is set but won't decode; blank paths aren't reported.
 */
internal suspend fun missingSignImages(draft: MutableState<SignDraft>, store: SignStore): List<String> = listOf("背景图片" to draft.value.image, "Logo" to draft.value.logo)
    .filter { (_, value) ->
        if (value.isBlank()) return@filter false
        // Decode only the bounds; a missing or unreadable file leaves the size unset
        val options = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeFile(java.io.File(store.root, value).path, options)
        // A non-positive width or height counts as missing.
        !(options.outWidth > 0 && options.outHeight > 0)
    }
    .map { it.first }
