package com.belnefen.lightcontrol

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot

/** Opens the photo picker for the profile being edited; the owner tells whose edit the picked photo belongs to. */
internal fun chooseProfileAvatar(
    editOwner: String,
    avatarLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    avatarPickerOwner: MutableState<String?>,
) {
    avatarPickerOwner.value = editOwner
    avatarLauncher.launch(arrayOf("image/*"))
}

/** The profile's round avatar: the picked photo, or a disc in the nameplate colour. */
@Composable
internal fun ProfileAvatarPreview(avatarImage: ImageBitmap?, activeNameplateColor: Color) {
    val shape = Modifier.size(96.dp).clip(CircleShape).border(3.dp, activeNameplateColor, CircleShape)
    if (avatarImage != null) {
        Image(avatarImage, contentDescription = null, modifier = shape, contentScale = ContentScale.Crop)
    } else {
        androidx.compose.foundation.layout.Box(shape.background(activeNameplateColor.copy(alpha = 0.35f)))
    }
}

/** The name shown while the profile has no nickname of its own. */
internal fun defaultProfileNickname(session: AuthSessionSnapshot): String =
    session.displayName?.takeIf { it.isNotBlank() } ?: "夭光用户"
